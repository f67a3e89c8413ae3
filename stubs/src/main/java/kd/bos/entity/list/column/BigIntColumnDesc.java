package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: a list column of a long integer field.
 */
public class BigIntColumnDesc extends ColumnDesc {

    public BigIntColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }
}
