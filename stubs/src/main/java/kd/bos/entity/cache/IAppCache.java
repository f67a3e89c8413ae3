package kd.bos.entity.cache;

/**
 * Host stand-in: the cache of one app.
 */
public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
