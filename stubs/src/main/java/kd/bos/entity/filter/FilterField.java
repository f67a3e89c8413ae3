package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * Host stand-in: a field a filter or list refers to by its key: a field of the form ("billno",
 * an entry field "qty" or "entryentity.qty") or a property of a base-data field
 * ("customer.name").
 */
public class FilterField {

    private final String fieldName;
    private final IDataEntityProperty fieldProp;

    private FilterField(String fieldName, IDataEntityProperty fieldProp) {
        this.fieldName = fieldName;
        this.fieldProp = fieldProp;
    }

    public static FilterField create(MainEntityType entityType, String fieldName) {
        return new FilterField(fieldName, resolve(entityType, fieldName));
    }

    private static IDataEntityProperty resolve(MainEntityType entityType, String fieldName) {
        IDataEntityProperty p = entityType.getAllFields().get(fieldName);
        int dot = fieldName.indexOf('.');
        if (p != null || dot < 0) {
            return p;
        }
        String head = fieldName.substring(0, dot);
        String rest = fieldName.substring(dot + 1);
        EntityType entry = entityType.getAllEntities().get(head);
        if (entry != null) {
            return entityType.getAllFields().get(rest);
        }
        IDataEntityProperty ref = entityType.getAllFields().get(head);
        if (ref instanceof BasedataProp && ((BasedataProp) ref).getBaseEntityId() != null) {
            return resolve(EntityMetadataCache.getDataEntityType(((BasedataProp) ref).getBaseEntityId()), rest);
        }
        return null;
    }

    public String getFieldName() {
        return fieldName;
    }

    /** The property the key refers to, or null. */
    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }
}
