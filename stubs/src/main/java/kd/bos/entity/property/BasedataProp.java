package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * Host stand-in: a base-data field. Its column holds the primary key of an object of the
 * referenced form; its value is that object, typed by the form's RefEntityType.
 */
public class BasedataProp extends DynamicComplexProperty {

    private String baseEntityId;

    /** The form id of the referenced form. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * The client type of the referenced property a list field shows ("customer.number": the
     * referenced form's number field), or null.
     */
    public String getClientType(String listFieldKey) {
        int dot = listFieldKey == null ? -1 : listFieldKey.indexOf('.');
        if (dot < 0 || baseEntityId == null) {
            return null;
        }
        kd.bos.dataentity.metadata.IDataEntityProperty p = EntityMetadataCache.getDataEntityType(baseEntityId)
                .getAllFields().get(listFieldKey.substring(dot + 1));
        return p instanceof FieldProp ? ((FieldProp) p).getClientType() : null;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (super.getComplexType() == null && baseEntityId != null) {
            setComplexType(EntityMetadataCache.getRefEntityType(baseEntityId));
        }
        return super.getComplexType();
    }
}
