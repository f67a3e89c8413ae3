/*
 * Static shortcuts that reach the user, attachment, cache and font services through the service
 * proxy held in the current thread's ExecuteContext. They work only on a thread whose context has
 * had setServiceProxy called, either directly or by binding a context through ExecuteContext.set.
 */
package kd.bos.print.core;

import kd.bos.print.core.service.IAttachmentService;
import kd.bos.print.core.service.ICacheService;
import kd.bos.print.core.service.IUserService;
import kd.bos.print.core.service.PrintServiceProxy;
import kd.bos.print.core.service.PrtFont;

/**
 * 打印服务快捷入口：取当前线程执行上下文中登记的服务
 */
public class ExecuteService {

    private ExecuteService() {
    }

    /**
     * Fails fast with a clear IllegalStateException instead of a NullPointerException deeper in
     * the call chain when the thread's context has no proxy.
     */
    private static PrintServiceProxy getServiceProxy() {
        PrintServiceProxy serviceProxy = ExecuteContext.get().getServiceProxy();
        if (serviceProxy == null) {
            throw new IllegalStateException("No print service proxy is set in the execute context of this thread.");
        }
        return serviceProxy;
    }

    public static IUserService getUserService() {
        return getServiceProxy().getUserService();
    }

    public static IAttachmentService getAttachService() {
        return getServiceProxy().getAttachmentService();
    }

    public static ICacheService getCacheService() {
        return getServiceProxy().getCacheService();
    }

    /**
     * Tenant, user id and user name each look up the proxy again, so a context swapped between
     * calls gives the new run's user.
     */
    public static String getTenantId() {
        return getUserService().getTenantId();
    }

    public static String getUserId() {
        return getUserService().getUserId();
    }

    public static String getUserName() {
        return getUserService().getUserName();
    }

    /**
     * 默认字体，取自字体服务
     */
    public static PrtFont getDefaultFont() {
        return getServiceProxy().getFontService().getDefaultFont();
    }
}
