/*
 * Builds the query field set for one entity from the fields a template uses. It adds the fields
 * those values depend on and, for an entry, prefixes each name with the entry key.
 */
package kd.bos.print.service.dataprovider;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.print.service.dataprovider.utils.DataRowSetHelper;

/**
 * 查询取数的帮助类：数据包的填充与 {@link DataRowSetHelper} 相同（先调用 init），另外负责把模板用到的
 * 字段扩展成查询字段。
 */
public class PrintDataHelper extends DataRowSetHelper {

    /**
     * 把实体上用到的字段扩展成查询字段：加上取值所依赖的字段（小数的币种/单位控制字段、多类别基础资料的
     * 类型字段），表头再加上主组织；分录字段加上分录标识前缀（如 "qty" 变成 "entryentity.qty"）。
     *
     * @param usedFields     实体上用到的字段，"a.b" 形式的字段按第一段查找属性
     * @param mainEntityType 主实体
     * @param entityType     字段所在的实体：主实体或分录
     * @return 查询字段
     */
    public static Set<String> extendFields(Set<String> usedFields, MainEntityType mainEntityType,
            EntityType entityType) {
        // Works on a copy, so usedFields is never changed and every used field stays in the
        // result.
        Set<String> fields = new HashSet<>(usedFields);
        for (String fieldKey : usedFields) {
            // Only the first segment is looked up: "customer.name" checks the property "customer".
            // A field with no matching property adds nothing extra.
            String usedKey = fieldKey.split("\\.")[0];
            IDataEntityProperty property = entityType.getProperty(usedKey);
            if (property instanceof DecimalProp) {
                String controlPropName = ((DecimalProp) property).getControlPropName();
                if (StringUtils.isNotBlank(controlPropName)) {
                    fields.add(controlPropName);
                }
            } else if (property instanceof ItemClassProp) {
                String typePropName = ((ItemClassProp) property).getTypePropName();
                if (StringUtils.isNotBlank(typePropName)) {
                    fields.add(typePropName);
                }
            }
        }
        // Header case: the main org is added if it is set, and names are returned without any
        // prefix. An entry never gets the main org.
        if (!(entityType instanceof EntryType)) {
            String mainOrg = mainEntityType.getMainOrg();
            if (StringUtils.isNotBlank(mainOrg)) {
                fields.add(mainOrg);
            }
            return fields;
        }
        // 分录字段加上分录前缀；分录上没有的控制字段取表头的
        Set<String> entryFields = new HashSet<>(fields.size());
        for (String field : fields) {
            String usedKey = field.split("\\.")[0];
            // A field the entry lacks but the header has stays unprefixed, so it is read from the
            // header. All other fields are prefixed, including fields neither entity has. For
            // example, entry "entryentity" with {qty, currency}, where currency is on the header
            // only, gives {entryentity.qty, currency}.
            if (entityType.getProperty(usedKey) == null && mainEntityType.getProperty(usedKey) != null) {
                entryFields.add(field);
            } else {
                entryFields.add(entityType.getName() + "." + field);
            }
        }
        return entryFields;
    }
}
