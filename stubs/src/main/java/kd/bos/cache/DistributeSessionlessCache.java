package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.digest.DigestUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Host stand-in: a distributed cache region, kept in this process's memory. A text put with a
 * timeout is shared with the host's later runs, as the platform's servers share the cache: it is
 * also kept under the folder "cache" of the setting file.folder until it expires.
 */
public class DistributeSessionlessCache {

    private final String region;
    private final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();
    /** Hash types: type -> (key -> value). */
    private final ConcurrentHashMap<String, Map<String, Object>> types = new ConcurrentHashMap<>();
    /** Sets: key -> members. */
    private final ConcurrentHashMap<String, Set<String>> sets = new ConcurrentHashMap<>();

    DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object value = values.get(key);
        if (value == null) {
            value = shared(key);
            if (value != null) {
                values.put(key, value);
            }
        }
        return (T) value;
    }

    public void put(String key, Object value) {
        values.put(key, value);
        File file = sharedFile(key);
        if (file.exists()) {
            file.delete();
        }
    }

    /** In this process the timeout is not enforced; a shared text expires after it. */
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, value);
        if (value instanceof String && timeoutSeconds > 0) {
            share(key, (String) value, timeoutSeconds);
        }
    }

    public void remove(String key) {
        values.remove(key);
        File file = sharedFile(key);
        if (file.exists()) {
            file.delete();
        }
    }

    public boolean contains(String key) {
        return get(key) != null;
    }

    // ---------------------------------------------------------------- host: shared entries

    private File sharedFile(String key) {
        File folder = new File(new File(System.getProperty("file.folder", "target/files"), "cache"),
                region == null || region.isEmpty() ? "_default" : region);
        return new File(folder, DigestUtils.md5Hex(key) + ".json");
    }

    private void share(String key, String value, int timeoutSeconds) {
        JSONObject entry = new JSONObject(true);
        entry.put("key", key);
        entry.put("value", value);
        entry.put("expire", System.currentTimeMillis() + timeoutSeconds * 1000L);
        File file = sharedFile(key);
        file.getParentFile().mkdirs();
        try {
            Files.write(file.toPath(), entry.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The shared text of the key, or null when there is none or it has expired. */
    private String shared(String key) {
        File file = sharedFile(key);
        if (!file.isFile()) {
            return null;
        }
        try {
            JSONObject entry = JSON.parseObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            if (!key.equals(entry.getString("key")) || entry.getLongValue("expire") < System.currentTimeMillis()) {
                return null;
            }
            return entry.getString("value");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The value of the key in that hash type, or null. */
    @SuppressWarnings("unchecked")
    public <T> T get(String type, String key) {
        Map<String, Object> hash = types.get(type);
        return hash == null ? null : (T) hash.get(key);
    }

    public void put(String type, String key, Object value) {
        types.computeIfAbsent(type, t -> new ConcurrentHashMap<>()).put(key, value);
    }

    /** Removes those keys from the hash type. */
    public void remove(String type, String... keys) {
        Map<String, Object> hash = types.get(type);
        if (hash != null) {
            for (String key : keys) {
                hash.remove(key);
            }
        }
    }

    /** Removes the whole hash type. */
    public void removeType(String type) {
        types.remove(type);
    }

    /** Adds the members to the set under the key. */
    public void addToSet(String key, String[] members) {
        Set<String> set = sets.computeIfAbsent(key, k -> ConcurrentHashMap.newKeySet());
        for (String m : members) {
            set.add(m);
        }
    }

    /** The members of the set under the key (empty when there is none). */
    public String[] getSetValues(String key) {
        Set<String> set = sets.get(key);
        return set == null ? new String[0] : set.toArray(new String[0]);
    }

    public void removeSetValues(String key, String[] members) {
        Set<String> set = sets.get(key);
        if (set != null) {
            for (String m : members) {
                set.remove(m);
            }
        }
    }
}
