package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Host stand-in: the type of a form's header or of one of its entries. The alias is the table;
 * an entry's parent is the entity that holds it (its table links to the parent by a column of
 * the same name as the parent's primary key column).
 */
public class EntityType extends DynamicObjectType {

    private EntityType parent;
    private String dbRouteKey = "basedata";

    public EntityType(String name) {
        super(name);
    }

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
    }

    /** The fields (not the entry collections) of this entity, by name. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            if (!(p instanceof kd.bos.entity.property.EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }
}
