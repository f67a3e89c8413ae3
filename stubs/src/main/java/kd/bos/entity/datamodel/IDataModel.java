package kd.bos.entity.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Host stand-in: the data model of an open form (its field values and the objects they refer
 * to).
 */
public interface IDataModel {

    /** The referenced objects of that type with the given primary keys, by primary key. */
    Map<Object, DynamicObject> loadReferenceDataBatch(DynamicObjectType type, Object[] ids);
}
