/*
 * Holds an arbitrary-precision whole number and accumulates into it; add and addNum replace the
 * stored BigInteger with a new sum rather than changing it in place, and compareTo orders fields
 * by value.
 */
package kd.bos.print.core.data.field;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.jetbrains.annotations.NotNull;

public class BigIntegerField extends NumberField<BigIntegerField> {

    public BigIntegerField() {
        this(BigInteger.ZERO);
    }

    public BigIntegerField(BigInteger value) {
        super(value);
    }

    @Override
    public Class<?> getFieldType() {
        return BigInteger.class;
    }

    @Override
    public BigInteger getValue() {
        return (BigInteger) super.getValue();
    }

    @Override
    public void add(BigIntegerField field) {
        value = getValue().add(field.getValue());
    }

    @Override
    public void addNum(Number number) {
        // A BigDecimal is cut to its integer part before adding, so 10 plus 3.9 gives 13 and 10
        // plus -2.5 gives 8; a type matched by none of the branches leaves the value unchanged.
        if (number instanceof BigDecimal) {
            value = getValue().add(((BigDecimal) number).toBigInteger());
        } else if (number instanceof Integer) {
            value = getValue().add(BigInteger.valueOf(number.intValue()));
        } else if (number instanceof Long) {
            value = getValue().add(BigInteger.valueOf(number.longValue()));
        }
    }

    @Override
    public void setZero() {
        value = BigInteger.ZERO;
    }

    @Override
    public int compareTo(@NotNull BigIntegerField o) {
        return getValue().compareTo(o.getValue());
    }

    @Override
    public BigIntegerField copy() {
        return (BigIntegerField) super.copy();
    }
}
