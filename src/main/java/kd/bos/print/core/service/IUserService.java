package kd.bos.print.core.service;

/**
 * 用户信息管理接口
 */
public interface IUserService {
    /**
     * 获取租户ID
     *
     * @return
     */
    String getTenantId();

    /**
     * 获取当前用户名称
     *
     * @return
     */
    String getUserName();

    /**
     * 获取当前用户id
     *
     * @return
     */
    String getUserId();

    /**
     * 获取当前用户所属组织ID
     *
     * @return
     */
    String getOrgId();
}
