package kd.bos.license.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The licence modules of lic_module.
 */
public class LicenseModuleUtil {

    /** Module number -> name in the current language. */
    public static Map<String, String> getAllLicenseModuleName() {
        Map<String, String> names = new HashMap<>();
        for (DynamicObject module : BusinessDataServiceHelper.load("lic_module", "number,name", null)) {
            names.put(module.getString("number"), module.getString("name"));
        }
        return names;
    }
}
