// Stand-in for the platform: values cached for the current thread (one request); clear() ends the request's cache.
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static <T> T get(String key, Supplier<T> f) {
        @SuppressWarnings("unchecked")
        T v = (T) VALUES.get().computeIfAbsent(key, k -> f.get());
        return v;
    }

    /** Drops every value of the current thread; the host calls it when a request ends. */
    public static void clear() {
        VALUES.remove();
    }
}
