// Stand-in for the platform: whether this deployment is an OEM environment (setting oem.env).
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {
    public static boolean isOEMEnv() {
        return Boolean.getBoolean("oem.env");
    }
}
