// Stand-in for the platform: the service registry, over java.util.ServiceLoader (META-INF/services), one instance per interface.
package kd.bos.service;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        Object s = SERVICES.get(type);
        if (s == null) {
            s = ServiceLoader.load(type).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no service registered for " + type.getName()));
            Object old = SERVICES.putIfAbsent(type, s);
            s = old == null ? s : old;
        }
        return (T) s;
    }
}
