package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Host stand-in: a property a query form adds by joining another entity. The definitions of this
 * host make none; it is there for the callers' type checks.
 */
public class JoinProperty extends DynamicProperty {
}
