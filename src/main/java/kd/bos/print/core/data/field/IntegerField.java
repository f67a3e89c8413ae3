/*
 * Holds an int and sums into it, keeping each result boxed as Integer so the exact type check in
 * setValue passes.
 */
package kd.bos.print.core.data.field;

import org.jetbrains.annotations.NotNull;

public class IntegerField extends NumberField<IntegerField> {

    public IntegerField() {
        this(0);
    }

    public IntegerField(Integer value) {
        super(value);
    }

    @Override
    public Class<?> getFieldType() {
        return Integer.class;
    }

    @Override
    public Integer getValue() {
        return super.getValue().intValue();
    }

    @Override
    public void add(IntegerField field) {
        int value = getValue();
        // Plain int addition wraps on overflow, so 2147483647 plus 1 becomes -2147483648.
        value += field.getValue();
        setValue(value);
    }

    @Override
    public void addNum(Number number) {
        // The argument is truncated by intValue first, so 5 plus 2.9 gives 7, and the long sum is
        // then cut back to its low 32 bits.
        long value = getValue();
        // store as Integer, setValue rejects any other type
        setValue((int) (value + number.intValue()));
    }

    @Override
    public void setZero() {
        value = 0;
    }

    @Override
    public int compareTo(@NotNull IntegerField field) {
        return getValue().compareTo(field.getValue());
    }

    @Override
    public IntegerField copy() {
        return (IntegerField) super.copy();
    }
}
