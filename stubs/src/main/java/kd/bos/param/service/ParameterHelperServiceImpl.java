// Stand-in for the platform: the parameter service, registered in META-INF/services.
package kd.bos.param.service;

import kd.bos.param.ParameterOrgUtils;

public class ParameterHelperServiceImpl implements IParameterHelperService {
    @Override
    public long getParamRootOrgId() {
        return ParameterOrgUtils.getParamRootOrgId();
    }
}
