// Stand-in for the platform: app ids of forms and app numbers, read through the ORM from form metadata and apps.
package kd.bos.servicehelper.devportal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {
    /** The id of the app the form belongs to, or null. */
    public static String getAppIdByFormNum(String formNumber) {
        DynamicObject form = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", "number,bizapp", new QFilter[]{new QFilter("number", "=", formNumber)});
        return form == null ? null : form.getString("bizapp_id");
    }

    /** The id of the app with the given number, or null. */
    public static String getAppIdByAppNumber(String appNumber) {
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "number", new QFilter[]{new QFilter("number", "=", appNumber)});
        return app == null ? null : app.getPkValue().toString();
    }
}
