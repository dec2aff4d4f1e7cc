package kd.bos.license.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;

/**
 * The licence service's cache: text values by cache type and key, kept in this process.
 */
public class LicenseCacheMrg {

    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    /** Licence control groups of the forms; its key "version" marks their last good load. */
    public static String getType4CtrlGroup() {
        return "lic_ctrlgroup";
    }

    /** Form number -> ISV product. */
    public static String getType4IsvBizObjProd() {
        return "lic_isvbizobjprod";
    }

    /** "isv-product" -> version from which its modules are controlled. */
    public static String getType4ModuleCtrlVersion() {
        return "lic_modulectrlversion";
    }

    /** User id -> ids of the licence groups the user holds. */
    public static String getType4UserLicenseGroups() {
        return "lic_userlicensegroups";
    }

    /** Account -> the apps it may use. */
    public static String getType4AvailableApp() {
        return "lic_availableapp";
    }

    public static String getCache(String type, String key) {
        Map<String, String> values = CACHE.get(type);
        return values == null ? null : values.get(key);
    }

    /** Whether a cached value holds data. */
    public static boolean isData(String value) {
        return StringUtils.isNotBlank(value);
    }

    public static void putCache(String type, String key, String value) {
        Map<String, String> values = CACHE.computeIfAbsent(type, k -> new ConcurrentHashMap<>());
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    public static void clearCache(String type) {
        CACHE.remove(type);
    }

    public static void clearCache(String type, String key) {
        Map<String, String> values = CACHE.get(type);
        if (values != null) {
            values.remove(key);
        }
    }
}
