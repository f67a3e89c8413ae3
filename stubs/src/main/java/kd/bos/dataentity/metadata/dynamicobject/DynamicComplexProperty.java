package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IComplexProperty;

/**
 * Host stand-in: a property whose value is one DynamicObject of another type; the alias is the
 * column that holds that object's primary key.
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private DynamicObjectType complexType;

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }
}
