package kd.bos.mvc.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

/**
 * Host stand-in: the page cache of one open view, kept in memory (shared by the threads of the
 * page's work).
 */
public class PageCache implements IPageCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void saveChanges() {
        // kept in memory: written at once
    }

    @Override
    public void putBigObject(String key, String value) {
        put(key, value);
    }

    @Override
    public String getBigObject(String key) {
        return get(key);
    }
}
