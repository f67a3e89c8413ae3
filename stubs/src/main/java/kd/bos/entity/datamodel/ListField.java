package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.list.column.AbstractColumnDesc;

/**
 * Host stand-in: a field a list selects: its key ("billno", or "org.name" for a property of a
 * base-data field) and the entity field it comes from.
 */
public class ListField {

    private String key;

    private IDataEntityProperty srcFieldProp;

    private boolean seq;

    public ListField() {
    }

    public ListField(String key) {
        this.key = key;
    }

    public ListField(String key, IDataEntityProperty srcFieldProp) {
        this.key = key;
        this.srcFieldProp = srcFieldProp;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The entity field the list field comes from (the base-data field of "org.name"). */
    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    /** Whether the field is a row number. */
    public boolean isSeq() {
        return seq;
    }

    public void setSeq(boolean seq) {
        this.seq = seq;
    }

    /**
     * The description of the list column showing this field in rows of the given type: how its
     * values are read and formatted.
     */
    public AbstractColumnDesc getColumnDesc(DynamicObjectType rowType, String mainOrg, boolean specialFormat) {
        return AbstractColumnDesc.create(key, srcFieldProp, rowType, mainOrg, specialFormat);
    }

    @Override
    public String toString() {
        return key;
    }
}
