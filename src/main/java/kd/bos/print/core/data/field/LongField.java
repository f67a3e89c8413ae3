/*
 * Holds a long and sums into it, boxing each result as Long so the exact type check in setValue
 * accepts it.
 */
package kd.bos.print.core.data.field;

import org.jetbrains.annotations.NotNull;

public class LongField extends NumberField<LongField> {
    public LongField() {
        this(0L);
    }

    public LongField(Long value) {
        super(value);
    }

    @Override
    public Class<?> getFieldType() {
        return Long.class;
    }

    @Override
    public Long getValue() {
        return super.getValue().longValue();
    }

    @Override
    public void add(LongField field) {
        long value = getValue();
        setValue(value + field.getValue());
    }

    @Override
    public void addNum(Number number) {
        long value = getValue();
        // longValue drops any fraction, so 10 plus 2.9 gives 12; the long addition wraps on
        // overflow.
        setValue(value + number.longValue());
    }


    @Override
    public void setZero() {
        // Assigns directly, bypassing setValue; 0L boxes to Long, so the stored type stays
        // consistent.
        value = 0L;
    }


    @Override
    public int compareTo(@NotNull LongField field) {
        return getValue().compareTo(field.getValue());
    }

    @Override
    public LongField copy() {
        return (LongField) super.copy();
    }
}
