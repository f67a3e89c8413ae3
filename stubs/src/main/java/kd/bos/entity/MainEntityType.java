package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MainOrgProp;

/**
 * Host stand-in: the type of a form (its header), with all its entries.
 */
public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();
    private String mainOrg;
    private String appId;

    public MainEntityType(String name) {
        super(name);
        allEntities.put(name, this);
    }

    /** The header and every entry and sub-entry, by name. */
    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public void addEntity(EntityType entity) {
        allEntities.put(entity.getName(), entity);
    }

    /** The fields (not the entry collections) of the header and of every entry, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (EntityType entity : allEntities.values()) {
            for (IDataEntityProperty p : entity.getProperties()) {
                if (!(p instanceof EntryProp)) {
                    fields.putIfAbsent(p.getName(), p);
                }
            }
        }
        return fields;
    }

    /** The fields (not the entry collections) of the header and of every entry, by name. */
    public Map<String, IDataEntityProperty> getFields() {
        return getAllFields();
    }

    /** The id of the app the entity belongs to (definition key "app"), or null. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The key of the field holding the main organisation, or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    /** The main organisation field, when the form has one declared as such ("mainorg"); else null. */
    public MainOrgProp getMainOrgProperty() {
        IDataEntityProperty p = mainOrg == null ? null : getProperties().get(mainOrg);
        return p instanceof MainOrgProp ? (MainOrgProp) p : null;
    }

    /**
     * The type to load objects with only the given properties. The host loads whole objects, so
     * this is the type itself, which holds them all.
     */
    public MainEntityType getSubEntityType(java.util.Collection<String> properties) {
        return this;
    }
}
