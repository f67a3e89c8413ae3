package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Host stand-in: a number with the precision it is shown with: rounded half up to the precision,
 * optionally with thousands separators and without trailing zeros. Its text is the number as
 * shown.
 */
public class NumberPrecision {

    private int precision;

    private final String currencySymbol;

    private boolean groupingUsed;

    private boolean stripTrailingZeros;

    private BigDecimal result;

    public NumberPrecision(int precision, String currencySymbol, boolean groupingUsed, BigDecimal result) {
        this.precision = precision;
        this.currencySymbol = currencySymbol;
        this.groupingUsed = groupingUsed;
        this.result = result;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public boolean isGroupingUsed() {
        return groupingUsed;
    }

    public void setGroupingUsed(boolean groupingUsed) {
        this.groupingUsed = groupingUsed;
    }

    public void setStripTrailingZeros(boolean stripTrailingZeros) {
        this.stripTrailingZeros = stripTrailingZeros;
    }

    public BigDecimal getResult() {
        return result;
    }

    public void setResult(BigDecimal result) {
        this.result = result;
    }

    /** Adds a value to the number (a total). */
    public void addResult(BigDecimal value) {
        if (value != null) {
            result = result == null ? value : result.add(value);
        }
    }

    @Override
    public String toString() {
        if (result == null) {
            return "";
        }
        BigDecimal v = result.setScale(Math.max(precision, 0), RoundingMode.HALF_UP);
        if (stripTrailingZeros) {
            v = v.stripTrailingZeros();
            if (v.scale() < 0) {
                v = v.setScale(0);
            }
        }
        String text;
        if (groupingUsed) {
            DecimalFormat f = new DecimalFormat("#,##0");
            f.setMinimumFractionDigits(v.scale());
            f.setMaximumFractionDigits(v.scale());
            text = f.format(v);
        } else {
            text = v.toPlainString();
        }
        return currencySymbol == null ? text : currencySymbol + text;
    }
}
