/*
 * Reads the tenant, user and org of the current request straight from RequestContext on each call.
 * Nothing is cached, so the shared instance always reflects the calling thread's context.
 */
package kd.bos.print.service.provider;

import kd.bos.context.RequestContext;
import kd.bos.print.core.service.IUserService;

/**
 * 用户信息服务：取当前请求上下文中的租户、用户及组织。
 */
public class UserServiceProvider implements IUserService {

    private static final UserServiceProvider PROVIDER = new UserServiceProvider();

    public static UserServiceProvider getProvider() {
        return PROVIDER;
    }

    @Override
    public String getTenantId() {
        return RequestContext.get().getTenantId();
    }

    @Override
    public String getUserName() {
        return RequestContext.get().getUserName();
    }

    @Override
    public String getUserId() {
        return RequestContext.get().getUserId();
    }

    @Override
    public String getOrgId() {
        // The org id is a number in the context and is returned as its decimal text, for example
        // 100 becomes "100".
        return String.valueOf(RequestContext.get().getOrgId());
    }
}
