package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the caches of the apps, one per app id, kept in process memory.
 */
public final class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    private AppCache() {
    }

    public static IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId == null ? "" : appId, id -> new MemoryAppCache());
    }

    private static final class MemoryAppCache implements IAppCache {

        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Object value = values.get(key);
            return type.isInstance(value) ? type.cast(value) : null;
        }

        @Override
        public void put(String key, Object value) {
            values.put(key, value);
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
