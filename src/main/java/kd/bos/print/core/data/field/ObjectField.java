/*
 * Holds any object, including null, with no type check; setValue stores whatever it is given, and
 * copy shares the same reference.
 */
package kd.bos.print.core.data.field;

public class ObjectField extends Field<Object> {

    public ObjectField() {
        super();
    }

    public ObjectField(Object value) {
        super(value);
    }

    @Override
    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public Class<?> getFieldType() {
        return Object.class;
    }

    @Override
    public ObjectField copy() {
        return (ObjectField) super.copy();
    }
}
