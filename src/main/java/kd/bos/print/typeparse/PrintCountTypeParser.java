/*
 * Turns stored print counts into the number of the print being made by adding one to each matching
 * value. It descends through reference objects and entry rows along the field path.
 */
package kd.bos.print.typeparse;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * 打印次数解析器：打印次数字段记的是已打印的次数（打印完成后才加一），打印出的值为本次是第几次打印，
 * 即已打印次数加一。
 */
public class PrintCountTypeParser extends AbstractTypeParser {

    protected PrintCountTypeParser(DynamicObjectType dt, Set<String> targetFields, Class<?>... clazz) {
        super(dt, targetFields, clazz);
    }

    @Override
    public void recordParseMsg(String propQulifiedName, IDataEntityProperty prop) {
        // The property itself is stored under the field path in itemMap.
        itemMap.put(propQulifiedName, prop);
    }

    @Override
    public void consumeParseMsg(String propQulifiedName, String curKey, Object object) {
        DynamicObject obj = (DynamicObject) object;
        DynamicObjectType type = obj.getDynamicObjectType();
        // 当前对象上有此字段（表头字段，或平铺查询结果中带前缀的字段）
        if (type.getProperty(curKey) != null) {
            // A null or non-numeric stored value counts as zero, so a bill never printed prints as
            // 1; a stored 2 becomes 3.
            Object count = obj.get(curKey);
            int printed = count instanceof Number ? ((Number) count).intValue() : 0;
            obj.set(curKey, printed + 1);
            return;
        }
        int dot = curKey.indexOf('.');
        // Without a dot, or when the first segment is not a property of this object, the object is
        // left as it is.
        if (dot < 0 || type.getProperty(curKey.substring(0, dot)) == null) {
            return;
        }
        Object element = obj.get(curKey.substring(0, dot));
        String subKey = curKey.substring(dot + 1);
        if (element instanceof DynamicObjectCollection) {
            // For "entry.printcount", each entry row is visited with the key "printcount", which
            // then matches on the row.
            for (DynamicObject row : (DynamicObjectCollection) element) {
                consumeParseMsg(propQulifiedName, subKey, row);
            }
        } else if (element instanceof DynamicObject) {
            consumeParseMsg(propQulifiedName, subKey, element);
        }
    }
}
