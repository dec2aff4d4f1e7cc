// Stand-in for the platform: publishes to one queue; each body goes as it is to the queue's registered consumer.
package kd.bos.mq;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

public class MessagePublisher {
    private static final Log logger = LogFactory.getLog(MessagePublisher.class);
    private final String queue;
    private final MessageConsumer consumer;

    MessagePublisher(String queue, MessageConsumer consumer) {
        this.queue = queue;
        this.consumer = consumer;
    }

    /** Delivers the body on a thread of its own (publisher's context, own transaction) and returns once it is handled. */
    public void publish(Object body) {
        String messageId = UUID.randomUUID().toString();
        MessageAcker acker = new MessageAcker(queue);
        try {
            ThreadPools.submit("mq " + queue, () -> {
                try (TXHandle tx = TX.required()) {
                    try {
                        consumer.onMessage(body, messageId, false, acker);
                    } catch (RuntimeException e) {
                        tx.markRollback();
                        throw e;
                    }
                }
            }).get();
        } catch (ExecutionException e) {
            logger.error("mq " + queue + ": message " + messageId + " failed in the consumer", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public void close() {
    }
}
