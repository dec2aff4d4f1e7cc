// Stand-in for the platform: acknowledges or discards a delivered message (logged).
package kd.bos.mq;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MessageAcker {
    private static final Log logger = LogFactory.getLog(MessageAcker.class);
    private final String queue;

    MessageAcker(String queue) {
        this.queue = queue;
    }

    /**
     * Only logs here, unlike the platform's acker, which settles the message with the queue.
     */
    public void ack(String messageId) {
        logger.info("mq {}: message {} acknowledged", queue, messageId);
    }

    public void discard(String messageId) {
        logger.warn("mq " + queue + ": message " + messageId + " discarded");
    }
}
