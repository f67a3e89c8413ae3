package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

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

    /** The base-data property "fbasedataid" of the link rows. */
    public BasedataProp getRefBaseProp() {
        return (BasedataProp) getDynamicCollectionItemPropertyType().getProperty("fbasedataid");
    }
}
