package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

/**
 * Host stand-in: puts the user's session into a URL, so that a mobile client can open it
 * without its own session: the parameter kdedcba carries the account and user (Base64).
 */
public final class EncreptSessionUtils {

    private EncreptSessionUtils() {
    }

    public static String encryptSession(String url) {
        if (url == null) {
            return null;
        }
        RequestContext rc = RequestContext.get();
        String session = Base64.getUrlEncoder().withoutPadding()
                .encodeToString((rc.getAccountId() + ":" + rc.getUserId()).getBytes(StandardCharsets.UTF_8));
        return url + (url.contains("?") ? "&" : "?") + "kdedcba=" + session;
    }
}
