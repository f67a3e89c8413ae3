package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.format.FormatObject;

/**
 * Host stand-in: the list column of a property of a base-data field ("customer.name"): the field
 * prop is the base-data field, the inner column that of the referenced property, which reads
 * and formats the value.
 */
public class BaseDataColumnDesc extends ColumnDesc {

    private final AbstractColumnDesc columnDesc;

    public BaseDataColumnDesc(String key, IDataEntityProperty fieldProp, AbstractColumnDesc columnDesc) {
        super(key, fieldProp, fieldProp);
        this.columnDesc = columnDesc;
    }

    /** The column of the referenced property. */
    public AbstractColumnDesc getColumnDesc() {
        return columnDesc;
    }

    @Override
    public void setUserFormat(FormatObject userFormat) {
        super.setUserFormat(userFormat);
        columnDesc.setUserFormat(userFormat);
    }

    @Override
    public Object getValue(DynamicObject row) {
        return columnDesc.getValue(row);
    }
}
