package kd.bos.entity.list.column;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DecimalProp;

/**
 * Host stand-in: the list column of a decimal property of a referenced base data object; the
 * number is read from the object.
 */
public class NumberColumnDesc extends ColumnDesc {

    public NumberColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }

    /** The number at the field's scale (the object and flag are not needed here). */
    public Object formatCell(DynamicObject dataEntity, Object value, boolean isExport) {
        if (value == null || value.toString().trim().isEmpty()) {
            return value;
        }
        BigDecimal number = value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
        return getFieldProp() instanceof DecimalProp
                ? number.setScale(((DecimalProp) getFieldProp()).getScale(), BigDecimal.ROUND_HALF_UP) : number;
    }
}
