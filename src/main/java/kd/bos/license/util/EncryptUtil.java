package kd.bos.license.util;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The product's named keys (licence configuration, metadata signatures, gray control files). No key
 * ships with this build and none is made, so every name answers null and whatever needs a key
 * refuses (or, where the caller only logs, logs the failure).
 */
public class EncryptUtil {

    private static final Log logger = LogFactory.getLog(EncryptUtil.class);

    public static String getKey(String name) {
        logger.debug("EncryptUtil.getKey: no key named {} in this build", name);
        return null;
    }
}
