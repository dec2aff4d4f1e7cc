// Stand-in for the platform: event subscriptions; a triggered event is recorded as a log line.
package kd.bos.servicehelper.workflow;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class EventServiceHelper {
    private static final Log logger = LogFactory.getLog(EventServiceHelper.class);

    public static void triggerEventSubscribe(String event, String jsonParam) {
        logger.info("event {} triggered: {}", event, jsonParam);
    }
}
