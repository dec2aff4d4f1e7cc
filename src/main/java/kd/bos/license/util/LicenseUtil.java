package kd.bos.license.util;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * Deployment settings and version helpers of the licence service.
 */
public class LicenseUtil {

    /** Setting: the high availability (independent) deployment, where assignments live in bitmaps. */
    public static boolean isHighAvailabilityMode() {
        return Boolean.getBoolean("license.highavailability");
    }

    /** System parameter "showlicchecklogform": whether a denied check shows its check log form. */
    public static boolean showCheckLogForm() {
        Object value = SystemParamServiceHelper.loadPublicParameterFromCache("showlicchecklogform");
        return value != null && Boolean.parseBoolean(value.toString());
    }

    /** Whether version reaches base, compared number by number ("6.0", "6.1" gives true, "6.0", "5.0" false). */
    public static boolean compareVersion(String base, String version) {
        String[] b = base.split("\\.");
        String[] v = version.split("\\.");
        for (int i = 0; i < Math.max(b.length, v.length); i++) {
            int diff = Integer.compare(part(v, i), part(b, i));
            if (diff != 0) {
                return diff > 0;
            }
        }
        return true;
    }

    private static int part(String[] parts, int i) {
        return i < parts.length && parts[i].trim().matches("\\d+") ? Integer.parseInt(parts[i].trim()) : 0;
    }

    /** Setting: the largest MQ publish size, at least 100; a hundredth of it is the logs a message (default 50000: 500 logs a message). */
    public static int getMaxMQPulishCount() {
        return Math.max(100, Integer.getInteger("license.mq.maxpublishcount", 50000));
    }
}
