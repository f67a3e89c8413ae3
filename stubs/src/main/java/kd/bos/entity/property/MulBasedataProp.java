package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Host stand-in: a multi-select base-data field. The alias is its link table (primary key
 * fpkid, the owner's primary key column, fbasedataid); its value is a collection of link rows
 * whose "fbasedataid" holds the referenced object and "fbasedataid_id" its primary key.
 */
public class MulBasedataProp extends DynamicCollectionProperty {

    private String baseEntityId;

    public MulBasedataProp() {
    }

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        setName(name);
        setDynamicCollectionItemPropertyType(itemType);
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * Sets the field's value in the data entity (the data model calls it for a new value given as
     * primary keys): one link row per referenced object found, in the order of the keys.
     */
    public void setFieldValue(IDataModel model, Object dataEntity, Object value) {
        Object[] ids = value instanceof Object[] ? (Object[]) value : new Object[0];
        Map<Object, DynamicObject> refs = model.loadReferenceDataBatch(
                getRefBaseProp().getComplexType(), ids);
        DynamicObjectCollection rows = (DynamicObjectCollection) getValueFast(dataEntity);
        Object oldValue = rows.clone();
        rows.clear();
        for (Object id : ids) {
            for (Map.Entry<Object, DynamicObject> ref : refs.entrySet()) {
                if (String.valueOf(ref.getKey()).equals(String.valueOf(id))) {
                    DynamicObject row = new DynamicObject(getDynamicCollectionItemPropertyType());
                    row.set("fbasedataid", ref.getValue());
                    row.set("fbasedataid_id", ref.getKey());
                    rows.add(row);
                }
            }
        }
        onPropertyChanged((DynamicObject) dataEntity, rows, oldValue);
    }

    /** The base-data property "fbasedataid" of the link rows. */
    public BasedataProp getRefBaseProp() {
        return (BasedataProp) getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
    }
}
