// Stand-in for the platform: the parameter service interface (found through ServiceSvcFactory).
package kd.bos.param.service;

public interface IParameterHelperService {
    long getParamRootOrgId();
}
