package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: loads whole business objects (header, entries, references) through the ORM
 * stand-in. There is no cache: "FromCache" loads read the database too. All properties are
 * loaded, whatever the select list.
 */
public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /** The matching objects in the given order, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : ORM.create().load(entityName, filters, orderBy, 0)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    /** The matching objects by primary key (all properties loaded). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    /** The entity's objects with those primary keys, whole, by primary key. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pkValues, String entityName) {
        return BusinessDataReader.loadFromCache(pkValues, EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The matching objects by primary key (all properties loaded). */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    /** The matching objects, whole (all properties loaded, whatever the select list). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.create().load(entityName, filters, null, 0);
    }

    /** The matching objects in the given order, whole (all properties loaded, whatever the select list). */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return ORM.create().load(entityName, filters, orderBy, 0);
    }

    /** The first matching object, or null (all properties loaded). */
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    /** The first matching object, or null. */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        DynamicObject[] objects = ORM.create().load(entityName, filters, null, 1);
        return objects.length == 0 ? null : objects[0];
    }

    /** The object of the form with that primary key, or null. */
    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        String pkName = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        return loadSingleFromCache(entityName, new QFilter[] {new QFilter(pkName, "=", pk)});
    }

    /** The object of the form with that primary key, read from the database, or null. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingleFromCache(pk, entityName);
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    /** The objects of the type with those primary keys (in no particular order), whole. */
    public static DynamicObject[] load(Object[] pks, kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type) {
        if (pks == null || pks.length == 0) {
            return new DynamicObject[0];
        }
        return ORM.create().load(type.getName(), new QFilter[] {new QFilter(type.getPrimaryKey().getName(), "in",
                java.util.Arrays.asList(pks))}, null, 0);
    }
}
