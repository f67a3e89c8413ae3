/*
 * Holds a decimal amount together with precision, scale, symbol and code settings that are only
 * stored and copied here. Sums are built on BigDecimal, and getShowValue can hide a zero amount.
 */
package kd.bos.print.core.data.field;

import java.math.BigDecimal;

public class DecimalField extends NumberField<DecimalField> {
    private int precision;
    private int scale;
    private String symbol;
    private String code;
    public DecimalField() {
        this(BigDecimal.ZERO);
    }

    public DecimalField(BigDecimal value) {
        super(value);
        // Scale starts as the value's own, so 12.50 gives 2; later adds and setZero do not update
        // it.
        scale = value.scale();
    }

    @Override
    public Object getShowValue() {
        if (showDisplayVal()) {
            return displayVal;
        }
        // compareTo ignores scale, so 0, 0.0 and 0.00 all count as zero and show as an empty
        // string when showZero is off.
        if (!isShowZero() && BigDecimal.ZERO.compareTo(getValue()) == 0) {
            return "";
        }
        return value;
    }

    @Override
    public BigDecimal getValue() {
        return (BigDecimal) super.getValue();
    }

    @Override
    public Class<?> getFieldType() {
        return BigDecimal.class;
    }


    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public void add(DecimalField field) {
        value = getValue().add(field.getValue());
    }

    @Override
    public void addNum(Number number) {
        if (number instanceof BigDecimal) {
            value = getValue().add((BigDecimal) number);
        } else if (number instanceof Integer) {
            value = getValue().add(BigDecimal.valueOf(number.intValue()));
        } else if (number instanceof Long) {
            value = getValue().add(BigDecimal.valueOf(number.longValue()));
        } else if (number instanceof Double) {
            // BigDecimal.valueOf uses the double's shortest decimal form, so adding 0.1 adds
            // exactly 0.1; types outside the four branches leave the value unchanged.
            value = getValue().add(BigDecimal.valueOf(number.doubleValue()));
        }
    }

    @Override
    public void setZero() {
        value = BigDecimal.ZERO;
    }

    @Override
    public int compareTo(DecimalField field) {
        return getValue().compareTo(field.getValue());
    }

    @Override
    public DecimalField copy() {
        // The reflective copy carries only value, display text, the desensitive flag and showZero,
        // so the decimal settings are copied here.
        DecimalField copy = (DecimalField) super.copy();
        copy.code = this.code;
        copy.precision = this.precision;
        copy.scale = this.scale;
        copy.symbol = this.symbol;
        return copy;
    }
}
