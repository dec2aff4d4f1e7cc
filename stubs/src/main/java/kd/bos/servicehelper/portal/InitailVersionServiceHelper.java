// Stand-in for the platform: the deployment's initial version (setting initial.version).
package kd.bos.servicehelper.portal;

public class InitailVersionServiceHelper {
    public static boolean isInitailVersion(int version) {
        return String.valueOf(version).equals(System.getProperty("initial.version", "").trim());
    }
}
