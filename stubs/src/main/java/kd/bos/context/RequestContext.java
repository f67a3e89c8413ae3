/*
 * Keeps the context in an inheritable thread-local, so a thread started from another thread shares
 * that thread's context object. A thread with no context builds one from system properties on its
 * first get, and a non-numeric org.id makes that get throw.
 */
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * Host stand-in: the per-thread request context. The host runner fills it from the settings
 * file (tenant, account, user id, language); a thread without one gets those settings too.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new InheritableThreadLocal<>();

    private String tenantId;
    private String accountId;
    private String userId;
    private String userName;
    private long orgId;
    private Lang lang = Lang.zh_CN;
    private String clientFullContextPath = "http://localhost:8080/ierp/";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = fromSettings();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    /** A context built from the system properties that the host runner loads from its settings. */
    public static RequestContext fromSettings() {
        RequestContext ctx = new RequestContext();
        ctx.tenantId = System.getProperty("tenant", "tenant");
        ctx.accountId = System.getProperty("account", "account");
        ctx.userId = System.getProperty("user.id", "1");
        ctx.userName = System.getProperty("user.name.host", "administrator");
        ctx.orgId = Long.parseLong(System.getProperty("org.id", "100000"));
        ctx.lang = Lang.valueOf(System.getProperty("lang", "zh_CN"));
        return ctx;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantCode() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }

    public String getClient() {
        return "web";
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }
}
