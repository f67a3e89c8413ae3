package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Host stand-in: a data entity, i.e. the values of one row of a DynamicObjectType, kept by
 * property name. Base-data values are DynamicObjects, entries DynamicObjectCollections. Only the
 * type's properties can be read or written.
 */
public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (Object p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
                values.put(cp.getName(), new DynamicObjectCollection(cp.getDynamicCollectionItemPropertyType(), this));
            }
        }
    }

    /** A new object of the type with the given primary key value (null: none yet). */
    public DynamicObject(DynamicObjectType type, Object pkValue) {
        this(type);
        if (pkValue != null && type.getPrimaryKey() != null) {
            values.put(type.getPrimaryKey().getName(), pkValue);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object get(String propertyName) {
        check(propertyName);
        return values.get(propertyName);
    }

    public void set(String propertyName, Object value) {
        check(propertyName);
        values.put(propertyName, value);
    }

    /** The value of the type's primary key, or null when the type has none. */
    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : values.get(pk.getName());
    }

    public String getString(String propertyName) {
        Object v = get(propertyName);
        return v == null ? null : v.toString();
    }

    public int getInt(String propertyName) {
        Object v = get(propertyName);
        if (v == null) {
            return 0;
        }
        return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString().trim());
    }

    public BigDecimal getBigDecimal(String propertyName) {
        Object v = get(propertyName);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public Date getDate(String propertyName) {
        return (Date) get(propertyName);
    }

    public DynamicObject getDynamicObject(String propertyName) {
        return (DynamicObject) get(propertyName);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propertyName) {
        return (DynamicObjectCollection) get(propertyName);
    }

    private void check(String propertyName) {
        DynamicProperty p = type.getProperty(propertyName);
        if (p == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + propertyName);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
