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

    /** The domain context URL of the tenant; this host serves one tenant, so the same URL. */
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }
}
