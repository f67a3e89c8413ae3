package kd.bos.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in: a local memory cache region of this process. Entries expire after the region's
 * timeout; beyond its size cap the least recently used entry is dropped.
 */
public class LocalMemoryCache {

    private final String region;
    private final String type;
    private final long timeoutMillis;
    private final int maxSize;
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(16, 0.75f, true);

    LocalMemoryCache(String region, String type, CacheConfigInfo config) {
        this.region = region;
        this.type = type;
        this.timeoutMillis = config == null || config.getTimeout() <= 0 ? 0 : config.getTimeout() * 1000L;
        this.maxSize = config == null ? 0 : config.getMaxMemSize();
    }

    public String getRegion() {
        return region;
    }

    public String getType() {
        return type;
    }

    /** The value kept under the key, or null when there is none or it has expired. */
    public synchronized Object get(String key) {
        Entry e = entries.get(key);
        if (e == null) {
            return null;
        }
        if (timeoutMillis > 0 && System.currentTimeMillis() - e.putAt > timeoutMillis) {
            entries.remove(key);
            return null;
        }
        return e.value;
    }

    public synchronized void put(String key, Object value) {
        entries.put(key, new Entry(value));
        if (maxSize > 0) {
            Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
            while (entries.size() > maxSize && it.hasNext()) {
                it.next();
                it.remove();
            }
        }
    }

    public synchronized void remove(String[] keys) {
        for (String key : keys) {
            entries.remove(key);
        }
    }

    /** Empties the whole region. */
    public synchronized void clear() {
        entries.clear();
    }

    private static final class Entry {
        private final Object value;
        private final long putAt = System.currentTimeMillis();

        Entry(Object value) {
            this.value = value;
        }
    }
}
