package kd.bos.dataentity.metadata.dynamicobject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/**
 * Host stand-in: a data entity type made of named properties; the alias is its table name.
 * One simple property may be the primary key.
 */
public class DynamicObjectType implements IDataEntityType {

    private final String name;
    private String alias;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private final Map<String, DynamicProperty> byName = new HashMap<>();
    private ISimpleProperty primaryKey;
    private LocaleString displayName;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The caption of the type (a form's or an entry's name); the type name when none was given. */
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /**
     * The property of that name, or null. As in the platform, the name's case does not matter
     * ("FBillType" finds "fbilltype") when no property has the name exactly.
     */
    public DynamicProperty getProperty(String propertyName) {
        DynamicProperty p = byName.get(propertyName);
        if (p == null && propertyName != null) {
            for (Map.Entry<String, DynamicProperty> e : byName.entrySet()) {
                if (e.getKey().equalsIgnoreCase(propertyName)) {
                    return e.getValue();
                }
            }
        }
        return p;
    }

    /** Same as getProperty: the property of that name, or null. */
    public DynamicProperty findProperty(String propertyName) {
        return getProperty(propertyName);
    }

    /** Adds a property to this type (replacing one of the same name). */
    public void registerProperty(DynamicProperty property) {
        DynamicProperty old = byName.put(property.getName(), property);
        if (old != null) {
            properties.remove(old);
        }
        properties.add(property);
        property.setParent(this);
    }

    public ISimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(ISimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
        if (primaryKey instanceof DynamicProperty && !properties.contains((IDataEntityProperty) primaryKey)) {
            registerProperty((DynamicProperty) primaryKey);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /** A new, empty object of this type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
