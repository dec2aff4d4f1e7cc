package kd.bos.license.util;

import kd.bos.license.service.cache.LicenseCacheMrg;

/**
 * State of the licence cache.
 */
public class LicenseConfigUtil {

    /** The version of the cached data of the type; blank when it never loaded. */
    public static String getRedisVersion(String type) {
        return LicenseCacheMrg.getCache(type, "version");
    }
}
