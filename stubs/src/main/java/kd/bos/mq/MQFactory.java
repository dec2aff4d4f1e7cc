// Stand-in for the platform: the message queue; consumers come from the registrations in mq-consumers.properties.
package kd.bos.mq;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();
    private final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
    private Properties registry;

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        String key = region + "/" + queue;
        return new MessagePublisher(key, consumers.computeIfAbsent(key, this::newConsumer));
    }

    private synchronized MessageConsumer newConsumer(String key) {
        try {
            if (registry == null) {
                Properties p = new Properties();
                Enumeration<URL> urls = MQFactory.class.getClassLoader().getResources("mq-consumers.properties");
                while (urls.hasMoreElements()) {
                    try (InputStream in = urls.nextElement().openStream()) {
                        p.load(in);
                    }
                }
                registry = p;
            }
            String type = registry.getProperty(key);
            if (type == null) {
                throw new IllegalStateException("no consumer registered for queue " + key);
            }
            return (MessageConsumer) Class.forName(type).getDeclaredConstructor().newInstance();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create the consumer of queue " + key, e);
        }
    }
}
