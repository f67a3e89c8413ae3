/*
 * Turns stored combo (enum) values in print data into their display names. recordParseMsg is
 * called per property first and keeps that property's combo item list in the inherited itemMap,
 * keyed by qualified property name. consumeParseMsg later walks a data object along a dotted key,
 * descending into entry collections and base-data objects until it reaches the field. It then
 * overwrites the raw value with the matching names joined by commas. If no items were recorded for
 * a property before its values are consumed, the field is set to an empty string.
 */
package kd.bos.print.typeparse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang.StringUtils;

/**
 * 枚举类型解析器
 *
 */
public class EnumTypeParser extends AbstractTypeParser {

    private static Log log = LogFactory.getLog(EnumTypeParser.class);

    protected EnumTypeParser(DynamicObjectType dt, Set<String> targetFields, Class<?>... clazz) {
        super(dt, targetFields, clazz);
    }


    @Override
    public void recordParseMsg(final String propQulifiedName, final IDataEntityProperty prop) {
        // ItemClassTypeProp is excluded, so no combo items are recorded for it.
        if (prop instanceof ComboProp
                && !(prop instanceof ItemClassTypeProp)) {
            itemMap.put(propQulifiedName, ((ComboProp) prop).getComboItems());
        }
    }

    // 根据ValueMapItem的值，获取其name(这里会翻译)
    @Override
    public void consumeParseMsg(String propQulifiedName, String curKey, Object object) {
        DynamicObject obj = (DynamicObject) object;
        IDataEntityType dataEntityType = obj.getDataEntityType();
        String entityName = dataEntityType.getName();
        // For PlainObject the whole curKey, dots included, is read and written directly without
        // descending.
        if ("PlainObject".equals(entityName)) {   //如果实体是PlainObject，则进行特殊处理
            String enumValue = obj.getString(curKey);
            String enumName = getEnumKeyByValue(propQulifiedName,enumValue);
            obj.set(curKey,enumName);
            return;
        }
        //没有‘ . ’ 说明当前key，即为 property Name
        if (curKey.indexOf('.') == -1) {
            String enumValue = obj.getString(curKey);
            String enumName = getEnumKeyByValue(propQulifiedName,enumValue);
            obj.set(curKey,enumName);
        } else {
            //如果有 ‘ . ’ ，说明当前key为： mainObject.subObject 格式
            String mainPropName = StringUtils.substringBefore(curKey, ".");
            String subPropName = StringUtils.substringAfter(curKey, ".");
            // If the first segment's value is null or is neither a collection nor a DynamicObject,
            // nothing is changed.
            Object element = obj.get(mainPropName);
            if (element instanceof DynamicObjectCollection) {
                DynamicObjectCollection entry = obj.getDynamicObjectCollection(mainPropName);
                // Each row is handled with the rest of the key, so "entry.status" rewrites status
                // in every row, and a deeper path such as a.b.c loses one segment per call.
                for (DynamicObject entryRowObj : entry) {
                    this.consumeParseMsg(propQulifiedName, subPropName, entryRowObj);
                }
            } else if (element instanceof DynamicObject) {
                DynamicObject baseData = (DynamicObject) element;
                // Only base-data objects are followed; any other nested DynamicObject is left
                // untouched.
                if (baseData.getDataEntityType() instanceof BasedataEntityType) {
                    this.consumeParseMsg(propQulifiedName, subPropName, baseData);
                }
            }
        }
    }


    /**
     * Maps a raw value, possibly comma-separated, to the names of matching combo items joined by
     * commas. Without recorded items it returns an empty string, and a null value is logged and
     * also yields an empty string.
     */
    private String getEnumKeyByValue(String propName, String value) {
        String s = "";
        List<ValueMapItem> comboItems = (List<ValueMapItem>) itemMap.get(propName);
        if (comboItems != null) {
            if (value != null) {
                String[] enumValues = {value};
                if (value.contains(",")) {
                    enumValues = value.split(",");
                }
                List<String> values = new ArrayList<>();
                // Output follows the combo item order, not the input order: with items A→Alpha and
                // B→Beta, the value "B,A" gives "Alpha,Beta". Unmatched values and blank names are
                // dropped, and a repeated input value adds its name twice.
                for (ValueMapItem comboItem : comboItems) {
                    for (int i = 0; i < enumValues.length; i++) {
                        if (Objects.equals(enumValues[i], comboItem.getValue())) {
                            String v = comboItem.getName().toString();
                            if (StringUtils.isNotBlank(v)) {
                                values.add(comboItem.getName().toString());
                            }
                        }
                    }
                }
                return StringUtils.join(values.toArray(new String[values.size()]), ",");
            }
            log.info("打印：名称为("+propName+")的枚举属性的值为Null, 请检查。");
        }
        return s;
    }

}
