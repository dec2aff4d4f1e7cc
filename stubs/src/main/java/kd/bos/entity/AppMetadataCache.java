// Stand-in for the platform: app metadata, read through the ORM from the host tables of apps and menus.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AppMetadataCache {
    /** The app whose id or number is given, or null when there is none. */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        QFilter f = new QFilter("id", "=", appIdOrNumber).or(new QFilter("number", "=", appIdOrNumber));
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "number,name,isv,homenum,isalluserapp", new QFilter[]{f});
        if (apps.length == 0) {
            return null;
        }
        DynamicObject app = apps[0];
        AppInfo info = new AppInfo();
        info.id = app.getPkValue().toString();
        info.name = app.getLocaleString("name");
        info.isv = app.getString("isv");
        info.homeNum = app.getString("homenum");
        info.allUserApp = app.getBoolean("isalluserapp");
        return info;
    }

    /** App number -> the app's menus, every app present (an empty list when it has none). */
    public static Map<String, List<AppMenuInfo>> getAllAppMenus() {
        Map<String, List<AppMenuInfo>> res = new HashMap<>();
        Map<String, String> numberById = new HashMap<>();
        for (DynamicObject app : BusinessDataServiceHelper.load("bos_devportal_bizapp", "number", null)) {
            numberById.put(app.getPkValue().toString(), app.getString("number"));
            res.put(app.getString("number"), new ArrayList<>());
        }
        for (DynamicObject menu : BusinessDataServiceHelper.load("bos_devportal_appmenu", "bizapp,formid", null)) {
            String appNumber = numberById.get(menu.getString("bizapp_id"));
            if (appNumber != null) {
                AppMenuInfo info = new AppMenuInfo();
                info.id = menu.getPkValue().toString();
                info.formId = menu.getString("formid");
                res.get(appNumber).add(info);
            }
        }
        return res;
    }
}
