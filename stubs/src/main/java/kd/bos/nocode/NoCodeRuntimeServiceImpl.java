// Stand-in for the platform: the no-code runtime service, registered in META-INF/services; reads the no-code flag of bos_formmeta.
package kd.bos.nocode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class NoCodeRuntimeServiceImpl implements NoCodeRuntimeService {
    @Override
    public boolean isNoCodeBill(String entity) {
        DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number,isnocode", new QFilter[]{new QFilter("number", "=", entity)});
        return form != null && form.getBoolean("isnocode");
    }
}
