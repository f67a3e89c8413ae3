package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: a list column of a decimal field.
 */
public class DecimalColumnDesc extends ColumnDesc {

    public DecimalColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }
}
