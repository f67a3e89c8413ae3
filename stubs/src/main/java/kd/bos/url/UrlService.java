package kd.bos.url;

import kd.bos.context.RequestContext;

/**
 * Host stand-in: the addresses of the platform. The domain context URL is the setting
 * "url.domain", else the request context's full context path, without a trailing slash.
 */
public final class UrlService {

    private UrlService() {
    }

    public static String getDomainContextUrl() {
        String url = System.getProperty("url.domain", RequestContext.get().getClientFullContextPath());
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * The full address of a file kept by the attachment file service: the download action of the
     * domain with the path given, URL-encoded once more, as parameter "path". AttachmentEdit gives
     * the path encoded once, so its URL carries the path encoded twice, as AttachmentFieldModel.path
     * and the download's handler read it back. A path already encoded twice (taken back from such a
     * URL: neither '/' nor "%2F" left in it) goes in as it is, so the URL built again is the same.
     * A full URL stays as it is.
     */
    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        try {
            return getDomainContextUrl() + "/attachment/download.do?path="
                    + (path.contains("/") || path.contains("%2F") ? java.net.URLEncoder.encode(path, "UTF-8") : path);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The domain context URL of the tenant; this host serves one tenant, so the same URL. */
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }
}
