package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: a list column of a flex (auxiliary property) field; the base property key is
 * the list field key.
 */
public class FlexColumnDesc extends ColumnDesc {

    public FlexColumnDesc(String key, IDataEntityProperty fieldProp, IDataEntityProperty srcFieldProp) {
        super(key, fieldProp, srcFieldProp);
    }

    public String getBasePropKey() {
        return getKey();
    }
}
