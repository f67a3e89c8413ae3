package kd.bos.cache;

import java.util.concurrent.ConcurrentHashMap;

/** Host stand-in: a distributed cache region, kept in this process's memory. */
public class DistributeSessionlessCache {

    private final String region;
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) values.get(key);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    /** The timeout is not enforced here: the stand-in lives only as long as the process. */
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }
}
