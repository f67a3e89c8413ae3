package kd.bos.dataentity.metadata.dynamicobject;

/**
 * Host stand-in: a property whose value is a DynamicObjectCollection of rows of the item type
 * (an entry, or the links of a multi-select base-data field).
 */
public class DynamicCollectionProperty extends DynamicProperty implements kd.bos.dataentity.metadata.ICollectionProperty {

    private DynamicObjectType itemType;

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    public void setDynamicCollectionItemPropertyType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
