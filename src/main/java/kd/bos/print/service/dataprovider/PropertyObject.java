/*
 * Pairs a dynamic property with the value read for it. Both are fixed at construction and are not
 * checked for null.
 */
package kd.bos.print.service.dataprovider;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * 字段属性及其取到的值，供属性转换器转成打印字段。
 */
public class PropertyObject {

    private final DynamicProperty property;

    private final Object value;

    public PropertyObject(DynamicProperty property, Object value) {
        this.property = property;
        this.value = value;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }
}
