package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Host stand-in: the rows of an entry (or of a query), all of one item type.
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final transient DynamicObjectType itemType;

    /** An empty collection of no particular item type. */
    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
    }

    /** A collection of the given items. */
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, java.util.List<DynamicObject> items) {
        this(itemType, parent);
        addAll(items);
    }

    public DynamicObjectType getDynamicObjectType() {
        return itemType;
    }
}
