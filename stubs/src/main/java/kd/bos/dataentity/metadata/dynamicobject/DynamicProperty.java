package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

/**
 * Host stand-in: a property of a DynamicObjectType; its value is kept in the DynamicObject under
 * the property name.
 */
public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private String alias;
    private DynamicObjectType parent;
    private LocaleString displayName;

    public DynamicProperty() {
    }

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The column (or, for a collection, the table) that holds the value. */
    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    /** The caption; the property name when none was given. */
    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(name);
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(name, value);
    }

    /**
     * Tells the listeners of the data entity that this property's value changed. The host has no
     * listeners on data entities, so nobody is told.
     */
    protected void onPropertyChanged(DynamicObject dataEntity, Object newValue, Object oldValue) {
    }

    @Override
    public String toString() {
        return name;
    }
}
