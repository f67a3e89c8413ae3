package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Host stand-in: the temporary file cache, in memory. A file is found by its id or by a URL that
 * carries "id=..."; the timeout is not enforced.
 */
public class TempFileCache {

    private static final String CONFIG_KEY = "redis.serversForCache";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    public Map<String, String> save(String fileName, byte[] content, int timeout) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, content);
        names.put(id, fileName);
        Map<String, String> result = new HashMap<>();
        result.put("id", id);
        result.put("configKey", CONFIG_KEY);
        return result;
    }

    public String saveAsUrl(String fileName, byte[] content, int timeout) {
        return "tempfile/download.do?configKey=" + CONFIG_KEY + "&id=" + save(fileName, content, timeout).get("id");
    }

    public InputStream getInputStream(String idOrUrl) {
        byte[] content = files.get(id(idOrUrl));
        return content == null ? null : new ByteArrayInputStream(content);
    }

    public String getFileName(String idOrUrl) {
        return names.get(id(idOrUrl));
    }

    public void remove(String idOrUrl) {
        files.remove(id(idOrUrl));
        names.remove(id(idOrUrl));
    }

    private static String id(String idOrUrl) {
        int at = idOrUrl.indexOf("id=");
        if (at < 0) {
            return idOrUrl;
        }
        int end = idOrUrl.indexOf('&', at);
        return idOrUrl.substring(at + 3, end < 0 ? idOrUrl.length() : end);
    }
}
