package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/**
 * Host stand-in: the property of an entity that holds the rows of one of its entries.
 */
public class EntryProp extends DynamicCollectionProperty {
}
