package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: a list column of a time field; its value is the seconds of the day (Integer).
 */
public class TimeColumnDesc extends ColumnDesc {

    public TimeColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object value = rawValue(row);
        return value instanceof Number ? (Object) ((Number) value).intValue() : value;
    }
}
