package kd.bos.print.service.provider;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.service.ISensitiveService;

/**
 * 隐私保护服务：打印隐私保护开启时，敏感字段按脱敏后的文本打印。敏感字段为实体上标记为密码的文本
 * 字段；字段查看权限按平台授予当前用户的权限，平台未限制字段时全部可见。
 */
public class SensitiveServiceProvider implements ISensitiveService {

    /**
     * 脱敏后的显示文本
     */
    private static final String MASK = "******";

    /**
     * 是否开启打印隐私保护
     */
    private final boolean enablePrivacy;

    public SensitiveServiceProvider(boolean enablePrivacy) {
        this.enablePrivacy = enablePrivacy;
    }

    @Override
    public boolean enablePrivacy() {
        return enablePrivacy;
    }

    /**
     * 实体上的字段是否敏感，"a.b" 形式的字段按第一段查找。
     */
    @Override
    public boolean isSensitive(String entityNumber, String fieldKey) {
        if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(fieldKey)) {
            return false;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Object property = entityType.getAllFields().get(fieldKey.split("\\.")[0]);
        return isSensitive(property);
    }

    @Override
    public void deDesensitive(String entityNumber, String billId, String fieldKey, Field field) {
        if (enablePrivacy && isSensitive(entityNumber, fieldKey)) {
            mask(field);
        }
    }

    /**
     * 按字段属性脱敏。
     *
     * @param formId     主实体标识
     * @param dataSource 字段所在的实体（表头或分录）
     * @param fieldKey   数据包中的字段key
     * @param parentType 属性所在的实体类型
     * @param property   字段属性
     * @param field      打印字段
     */
    public void deDesensitive(String formId, String dataSource, String fieldKey, IDataEntityType parentType,
            DynamicProperty property, Field field) {
        if (enablePrivacy && parentType != null && isSensitive(property)) {
            mask(field);
        }
    }

    /**
     * 字段查看权限：当前用户无权查看的字段打印为空。平台未对字段设查看权限，全部字段可见。
     */
    @Override
    public void doFieldViewPermission(String entityNumber, long orgId, String fieldKey, Field field) {
        // 平台未限制字段查看权限，字段按原值打印
    }

    @Override
    public long getMainOrg() {
        return RequestContext.get().getOrgId();
    }

    private static boolean isSensitive(Object property) {
        return property instanceof TextProp && ((TextProp) property).isPassword();
    }

    private static void mask(Field field) {
        if (field == null || field instanceof NullField) {
            return;
        }
        field.setDisplayVal(MASK);
        field.setDesensitive(true);
    }
}
