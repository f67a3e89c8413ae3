/*
 * Holds a timestamp; the no-argument constructor leaves it null, and the base type check accepts
 * only exact Timestamp instances.
 */
package kd.bos.print.core.data.field;

import java.sql.Timestamp;

public class DateTimeField extends Field<Timestamp> {

    public DateTimeField() {
        super();
    }

    public DateTimeField(Timestamp value) {
        super(value);
    }

    @Override
    public Class<?> getFieldType() {
        return Timestamp.class;
    }

    @Override
    public DateTimeField copy() {
        return (DateTimeField) super.copy();
    }
}
