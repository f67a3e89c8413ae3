package kd.bos.print.core.service;

import kd.bos.print.core.data.field.Field;

/**
 * 敏感服务API
 */
public interface ISensitiveService {
    /**
     * Returns only a flag. The other methods return nothing and take the Field to work on, so
     * their results reach the caller through that Field.
     */
    boolean enablePrivacy();

    /**
     * 是否是敏感字段
     *
     * @param entityNumber 实体编码
     * @param fieldKey     字段key
     * @return
     */
    boolean isSensitive(String entityNumber, String fieldKey);

    /**
     * 反脱敏操作
     *
     * @param entityNumber 实体编码
     * @param billId       单据id
     * @param fieldKey     字段key
     * @param field        Field Object
     */
    void deDesensitive(String entityNumber, String billId, String fieldKey, Field field);

    /**
     * 字段权限过滤
     *
     * @param entityNumber 实体编码
     * @param orgId        组织id
     * @param fieldKey     字段key
     * @param field        Field Object
     */
    void doFieldViewPermission(String entityNumber, long orgId, String fieldKey, Field field);

    /**
     * 获取用户主组织
     *
     * @return
     */
    long getMainOrg();

}
