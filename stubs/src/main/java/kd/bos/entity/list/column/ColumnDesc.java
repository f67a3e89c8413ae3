package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: a list column over one field.
 */
public class ColumnDesc extends AbstractColumnDesc {

    public ColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }
}
