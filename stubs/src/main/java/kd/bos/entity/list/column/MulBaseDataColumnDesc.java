package kd.bos.entity.list.column;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: the list column of a property of a multi base-data field.
 */
public class MulBaseDataColumnDesc extends BaseDataColumnDesc {

    public MulBaseDataColumnDesc(String key, IDataEntityProperty fieldProp, AbstractColumnDesc columnDesc) {
        super(key, fieldProp, columnDesc);
    }
}
