package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.control.UrlUtil;

/**
 * Host stand-in: the temporary file cache. A file is found by its id or by a URL that carries
 * "id=..."; the timeout is not enforced. Files are kept in memory and under the folder
 * "tempfile" of the setting file.folder, so the host's later runs find them too (the platform's
 * servers share the cache). A web request downloads one by its parameter "id"; a print file (one
 * with the entry "PrintCheckId:<id>" in the print cache region) only by the user it records.
 */
public class TempFileCache implements TempFileCacheDownloadable {

    private static final String CONFIG_KEY = "redis.serversForCache";

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    TempFileCache() {
    }

    public Map<String, String> save(String fileName, byte[] content, int timeout) {
        String id = UUID.randomUUID().toString().replace("-", "");
        files.put(id, content);
        names.put(id, fileName);
        try {
            File folder = folder();
            folder.mkdirs();
            Files.write(new File(folder, id).toPath(), content);
            Files.write(new File(folder, id + ".name").toPath(), String.valueOf(fileName).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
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
        if (content == null) {
            content = (byte[]) stored(id(idOrUrl), false);
        }
        return content == null ? null : new ByteArrayInputStream(content);
    }

    public String getFileName(String idOrUrl) {
        String name = names.get(id(idOrUrl));
        return name != null ? name : (String) stored(id(idOrUrl), true);
    }

    public void remove(String idOrUrl) {
        String id = id(idOrUrl);
        files.remove(id);
        names.remove(id);
        if (id.matches("[0-9a-f]+")) {
            new File(folder(), id).delete();
            new File(folder(), id + ".name").delete();
        }
    }

    /**
     * The temp file of the request's parameter "id", or null when there is none.
     *
     * @throws KDException "NO Permission!" when it is a print file of another user
     */
    @Override
    public Content download(HttpServletRequest request) {
        String id = request.getParameter("id");
        InputStream in = id == null ? null : getInputStream(id);
        if (in == null) {
            return null;
        }
        String check = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("CachePrtRegion")
                .get("PrintCheckId:" + id);
        if (check != null && !RequestContext.get().getUserId().equals(JSON.parseObject(check).getString("userId"))) {
            throw new KDException(new ErrorCode("NO Permission!", "无访问权限!"));
        }
        String name = getFileName(id);
        return new Content() {
            @Override
            public String getFilename() {
                return name;
            }

            @Override
            public InputStream getInputStream() {
                return in;
            }
        };
    }

    private static File folder() {
        return new File(System.getProperty("file.folder", "target/files"), "tempfile");
    }

    /** The stored content (or name) of the file with that id, or null. */
    private static Object stored(String id, boolean name) {
        if (!id.matches("[0-9a-f]+")) {
            return null;
        }
        File file = new File(folder(), name ? id + ".name" : id);
        if (!file.isFile()) {
            return null;
        }
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            return name ? new String(bytes, StandardCharsets.UTF_8) : bytes;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String id(String idOrUrl) {
        String id = UrlUtil.getParam(idOrUrl, "id");
        return id != null ? id : idOrUrl;
    }
}
