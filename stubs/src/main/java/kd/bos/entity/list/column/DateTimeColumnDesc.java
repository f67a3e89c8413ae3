package kd.bos.entity.list.column;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;

/**
 * Host stand-in: a list column of a date or date-time field; its value is the text in the user's
 * format (a date field, or a date-time field of region type 1, without the time).
 */
public class DateTimeColumnDesc extends ColumnDesc {

    public DateTimeColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }

    @Override
    public Object getValue(DynamicObject row) {
        Object value = rawValue(row);
        if (!(value instanceof Date)) {
            return value;
        }
        FormatObject format = getUserFormat() != null ? getUserFormat() : new FormatObject("yyyy-MM-dd", "HH:mm:ss");
        IDataEntityProperty prop = getFieldProp();
        boolean dateOnly = prop instanceof DateProp
                || (prop instanceof DateTimeProp && ((DateTimeProp) prop).getRegionType() == 1);
        return new SimpleDateFormat(dateOnly ? format.getDateFormat() : format.getDateTimeFormat()).format((Date) value);
    }
}
