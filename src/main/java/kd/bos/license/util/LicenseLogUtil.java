package kd.bos.license.util;

import kd.bos.license.api.ILicenseService;
import kd.bos.license.bean.LicenseCheckLog;
import kd.bos.license.bean.LicenseSyncLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.service.ServiceFactory;

/**
 * Publishes licence logs to the queue that LicConsumer stores them from.
 */
public class LicenseLogUtil {

    private static final Log logger = LogFactory.getLog(LicenseLogUtil.class);

    /** Published by the service's addLicSyncLog (a log without detail entries is not). */
    public static void addLicSyncLog(LicenseSyncLog log) {
        ServiceFactory.getService(ILicenseService.class).addLicSyncLog(log);
    }

    // Failures are only logged, so writing a log never breaks the caller.
    public static void addLicCheckLog(LicenseCheckLog log) {
        try {
            MessagePublisher pub = MQFactory.get().createSimplePublisher("base", "license_service");
            try {
                pub.publish(log);
            } finally {
                pub.close();
            }
        } catch (Exception e) {
            logger.error("LicenseLogUtil.addLicCheckLog error.", e);
        }
    }
}
