package kd.bos.license.util;

import kd.bos.license.bean.LicenseCheckLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

/**
 * Publishes licence logs to the queue that LicConsumer stores them from.
 */
public class LicenseLogUtil {

    private static final Log logger = LogFactory.getLog(LicenseLogUtil.class);

    /** A sync log without detail entries is not published, as in the service's addLicSyncLog. */
    public static void addLicSyncLog(LicenseSyncLog log) {
        if (log.getLogs().isEmpty()) {
            return;
        }
        publish(log);
    }

    public static void addLicCheckLog(LicenseCheckLog log) {
        publish(log);
    }

    // Failures are only logged, so writing a log never breaks the caller.
    private static void publish(Object body) {
        try {
            MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "license_service");
            try {
                pub.publish(body);
            } finally {
                pub.close();
            }
        } catch (Exception e) {
            logger.error("LicenseLogUtil.publish error.", e);
        }
    }
}
