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
public class DynamicObject extends DataEntityBase {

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

    /**
     * The value of a property; a path such as "customer.name" that is not a property itself is
     * followed through the referenced objects (null when one on the way is null).
     */
    public Object get(String propertyName) {
        if (type.getProperty(propertyName) == null && propertyName != null && propertyName.indexOf('.') > 0) {
            int dot = propertyName.indexOf('.');
            Object ref = get(propertyName.substring(0, dot));
            return ref instanceof DynamicObject ? ((DynamicObject) ref).get(propertyName.substring(dot + 1)) : null;
        }
        return values.get(check(propertyName));
    }

    /** The value of the property (by its name). */
    public Object get(kd.bos.dataentity.metadata.IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String propertyName, Object value) {
        values.put(check(propertyName), value);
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

    /** A long value; null counts as 0. */
    public long getLong(String propertyName) {
        Object v = get(propertyName);
        if (v == null) {
            return 0L;
        }
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
            if (v == null) {
                return 0L;
            }
        }
        return v instanceof Number ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValue();
    }

    /** A boolean value; text "1" or "true" counts as true, null as false. */
    public boolean getBoolean(String propertyName) {
        Object v = get(propertyName);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        String text = v.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    /**
     * The texts of a multi-language value by language; a plain text value counts as the text of
     * every language. Null when the value is null.
     */
    @SuppressWarnings("unchecked")
    public ILocaleString getLocaleString(String propertyName) {
        Object v = get(propertyName);
        if (v == null || v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        LocaleString text = new LocaleString();
        if (v instanceof Map) {
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) v).entrySet()) {
                text.put(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
        } else {
            text.setLocaleValue(v.toString());
        }
        return text;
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

    /** The property's own name (the name's case does not matter); throws when there is none. */
    private String check(String propertyName) {
        DynamicProperty p = type.getProperty(propertyName);
        if (p == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + propertyName);
        }
        return p.getName();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
