package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: a list column of an amount field.
 */
public class AmountColumnDesc extends DecimalColumnDesc {

    public AmountColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }
}
