package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;

/**
 * Host stand-in: a list column of a combo field; its value is the item value.
 */
public class ComboColumnDesc extends ColumnDesc {

    public ComboColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }

    public ComboProp getComboProp() {
        return (ComboProp) getFieldProp();
    }
}
