package kd.bos.entity.property;

import java.sql.Types;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.RefEntityType;

/**
 * Host stand-in: a base-data field whose referenced form is chosen per row: the field named by
 * the type property holds the form id. Its complex type has the common properties "id",
 * "number" and "name".
 */
public class ItemClassProp extends BasedataProp {

    private String typePropName;

    public String getTypePropName() {
        return typePropName;
    }

    public void setTypePropName(String typePropName) {
        this.typePropName = typePropName;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (super.getComplexType() == null) {
            RefEntityType type = new RefEntityType("itemclass");
            PKFieldProp id = new PKFieldProp();
            id.setName("id");
            id.setAlias("fid");
            id.setDbType(Types.BIGINT);
            type.setPrimaryKey(id);
            for (String key : new String[] {"number", "name"}) {
                TextProp text = new TextProp();
                text.setName(key);
                text.setAlias("f" + key);
                type.registerProperty(text);
            }
            setComplexType(type);
        }
        return super.getComplexType();
    }
}
