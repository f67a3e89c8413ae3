/*
 * Applies two independent print-time rules to fields: password text fields are masked when privacy
 * is on, and fields the current user may not read are blanked. Masking is decided per property,
 * and the display value is replaced with a fixed mask. View permission comes from the platform's
 * field control rules, computed once per entity and org pair and kept in the instance map. Both
 * paths skip null and NullField fields and flag the field as desensitised whenever they change it.
 */
package kd.bos.print.service.provider;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.TextProp;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.FieldControlRuleDto;
import kd.bos.permission.api.FieldControlRules;
import kd.bos.permission.api.PermissionService;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.service.ISensitiveService;
import kd.bos.service.ServiceFactory;

/**
 * 隐私保护服务：打印隐私保护开启时，敏感字段按脱敏后的文本打印。敏感字段为实体上标记为密码的文本
 * 字段；字段查看权限按平台的字段权限规则，当前用户不可读的字段打印为空。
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

    /**
     * 按"实体|组织"缓存的不可读字段
     */
    private final Map<String, Set<String>> canNotReadFields = new ConcurrentHashMap<>();

    /**
     * The privacy switch is fixed for the life of the instance, and every masking call checks it
     * first.
     */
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
        // A blank entity or field key is never sensitive, so no metadata lookup happens.
        if (StringUtils.isBlank(entityNumber) || StringUtils.isBlank(fieldKey)) {
            return false;
        }
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        // Only the part before the first dot is looked up, so "customer.name" checks the customer
        // field itself. A key that is not on the entity gives null, which counts as not sensitive.
        Object property = entityType.getAllFields().get(fieldKey.split("\\.")[0]);
        return isSensitive(property);
    }

    @Override
    public void deDesensitive(String entityNumber, String billId, String fieldKey, Field field) {
        // Masks only when privacy is on and the key resolves to a password text field. billId
        // plays no part.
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
        // This overload tests the given property directly instead of looking it up by key. formId,
        // dataSource and fieldKey do not affect the result, and a null parentType turns masking
        // off.
        if (enablePrivacy && parentType != null && isSensitive(property)) {
            mask(field);
        }
    }

    /**
     * 字段查看权限：当前用户无权查看的字段打印为空。平台未对字段设查看权限，全部字段可见。
     */
    @Override
    public void doFieldViewPermission(String entityNumber, long orgId, String fieldKey, Field field) {
        // The cache key joins entity and org with "|", for example "demo_salebill|100". The set is
        // built on the first call for that pair and reused by later calls on this instance. A
        // field not in the set is left untouched.
        if (field == null || field instanceof NullField
                || !canNotReadFields.computeIfAbsent(entityNumber + "|" + orgId, k -> canNotReadFields(entityNumber, orgId))
                        .contains(fieldKey)) {
            return;
        }
        // Unlike masking, blanking leaves an empty display value. The desensitive flag is set in
        // both cases.
        field.setDisplayVal("");
        field.setDesensitive(true);
    }

    /**
     * 平台字段权限规则中当前用户在该组织下不可读的字段；组织为 0(单据无主业务组织)时取全部规则。
     */
    private static Set<String> canNotReadFields(String entityNumber, long orgId) {
        Set<String> fields = new HashSet<>();
        // The user id from the request context must parse as a long.
        long userId = Long.parseLong(RequestContext.get().getUserId());
        String appId = EntityMetadataCache.getDataEntityType(entityNumber).getAppId();
        FieldControlRules rules = ServiceFactory.getService(PermissionService.class).getFieldControlRules(userId, appId, entityNumber);
        if (rules == null || rules.getFieldControlRuleDtos() == null) {
            return fields;
        }
        for (FieldControlRuleDto dto : rules.getFieldControlRuleDtos()) {
            // A rule applies when orgId is 0, when its main org equals orgId, or when it includes
            // sub-orgs and its sub-org list contains orgId. For example, with orgId 100, a rule
            // with main org 200 and sub-orgs [100] counts only if includeSubOrg is true.
            boolean forOrg = orgId == 0 || (dto.getMainOrgId() != null && dto.getMainOrgId() == orgId)
                    || (dto.getIncludeSubOrg() && dto.getSubOrgId() != null && dto.getSubOrgId().contains(orgId));
            FieldControlRule rule = dto.getFieldControlRule();
            if (forOrg && rule != null && rule.getCanNotReadFields() != null) {
                fields.addAll(rule.getCanNotReadFields());
            }
        }
        return fields;
    }

    @Override
    public long getMainOrg() {
        return RequestContext.get().getOrgId();
    }

    private static boolean isSensitive(Object property) {
        // Only a TextProp with the password flag is sensitive. null and every other property type
        // are not.
        return property instanceof TextProp && ((TextProp) property).isPassword();
    }

    private static void mask(Field field) {
        // Null and NullField fields have nothing to print, so they are left unmarked.
        if (field == null || field instanceof NullField) {
            return;
        }
        field.setDisplayVal(MASK);
        field.setDesensitive(true);
    }
}
