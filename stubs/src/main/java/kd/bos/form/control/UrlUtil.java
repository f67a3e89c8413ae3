package kd.bos.form.control;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Host stand-in: reads parameters of URLs.
 */
public final class UrlUtil {

    private UrlUtil() {
    }

    /** The decoded value of the query parameter of the URL, or null when it has none. */
    public static String getParam(String url, String name) {
        if (url == null || name == null) {
            return null;
        }
        int q = url.indexOf('?');
        String query = q < 0 ? url : url.substring(q + 1);
        int hash = query.indexOf('#');
        if (hash >= 0) {
            query = query.substring(0, hash);
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(k)) {
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    return URLDecoder.decode(v, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                    return v;
                }
            }
        }
        return null;
    }
}
