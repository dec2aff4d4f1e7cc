// Stand-in for the platform: value encryption. The platform key is not here, so no value counts as encrypted and decode refuses.
package kd.bos.encrypt;

import kd.bos.exception.KDBizException;

public class Encrypters {
    public static boolean isEncrypted(String value) {
        return false;
    }

    public static String decode(String value) {
        throw new KDBizException("the platform encryption key is not available");
    }
}
