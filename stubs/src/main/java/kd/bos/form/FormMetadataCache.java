// Stand-in for the platform: form configurations, read through the ORM from the host's form metadata (bos_formmeta).
package kd.bos.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormMetadataCache {
    public static FormConfig getFormConfig(String formId) {
        DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number,bizapp,modeltype,entityid,iscustomform",
                new QFilter[]{new QFilter("number", "=", formId)});
        if (form == null) {
            throw new KDBizException("No form metadata for " + formId);
        }
        FormConfig fc = new FormConfig();
        DynamicObject app = form.getDynamicObject("bizapp");
        fc.setBizAppNumber(app == null ? null : app.getString("number"));
        fc.setModelType(form.getString("modeltype"));
        fc.setEntityTypeId(form.getString("entityid"));
        fc.setCustomForm(form.getBoolean("iscustomform"));
        return fc;
    }
}
