/*
 * Arithmetic works by dispatch. handler() picks one of the shared handler instances from the left
 * operand's type code, and that handler writes into a result Variant supplied by the caller; the
 * one-argument overloads allocate that result fresh. toDecimal, isNumeric and the numeric getters
 * convert values to BigDecimal, following nested Variants first. setVariant copies a value,
 * substituting its display text when isCanPrint forbids printing the real one.
 */
package com.dornemex.bos.ctrl.common.variant;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * 打印表达式的值：一个 Java 对象加上类型码(vt)。运算(add/divide)按左值的类型码
 * 交给对应的 VarBase 处理器，结果写入另一个 Variant。
 * <p>
 * 类型码：0 空、1 null、2 错误、3 其它对象、7 Character、8 Boolean、9 BigInteger、
 * 10 BigDecimal、11 String、12 Date、13 其它数值(Integer、Long、Short、Float、Double...)、
 * 15 值本身是 Variant；带 VT_BYREF 标志的值引用另一个 Variant。
 */
public class Variant implements Serializable {

    private static final long serialVersionUID = -2209771745637342051L;

    public static final int VT_EMPTY = 0;
    public static final int VT_NULL = 1;
    public static final int VT_ERROR = 2;
    public static final int VT_OBJECT = 3;
    public static final int VT_CHAR = 7;
    public static final int VT_BOOLEAN = 8;
    public static final int VT_BIGINTEGER = 9;
    public static final int VT_BIGDECIMAL = 10;
    public static final int VT_STRING = 11;
    public static final int VT_DATE = 12;
    public static final int VT_NUMBER = 13;
    public static final int VT_VARIANT = 15;
    /**
     * 引用标志：值是被引用的 Variant。处理器对 512 及以上的右值类型码不做运算。
     */
    public static final int VT_BYREF = 512;

    /**
     * One instance of each handler kind is shared by every Variant in the JVM; handler() returns
     * these and never creates new ones.
     */
    private static final VarBase NULL_HANDLER = new VarNull();
    private static final VarBase ERROR_HANDLER = new VarError();
    private static final VarBase OBJECT_HANDLER = new VarObject();
    private static final VarBase DECIMAL_HANDLER = new VarDecimal();
    private static final VarBase STRING_HANDLER = new VarString();
    private static final VarBase DATE_HANDLER = new VarDate();
    private static final VarBase INTEGER_HANDLER = new VarInteger();
    private static final VarBase LONG_HANDLER = new VarLong();
    private static final VarBase SHORT_HANDLER = new VarShort();
    private static final VarBase FLOAT_HANDLER = new VarFloat();
    private static final VarBase VARIANT_HANDLER = new VarVariant();
    private static final VarBase REFERENCES_HANDLER = new VarReferences();

    private Object value;

    private int vt;

    /**
     * 空值(类型码 0)。
     */
    public Variant() {
        this.vt = VT_EMPTY;
    }

    /**
     * 按对象的 Java 类型定类型码；null 为 VT_NULL。
     */
    public Variant(Object value) {
        // The type code comes from the runtime class through typeOf, so new Variant(5) holds an
        // Integer with VT_NUMBER.
        this.value = value;
        this.vt = typeOf(value);
    }

    /**
     * 对象对应的类型码。
     */
    public static int typeOf(Object value) {
        // The checks run in this order because BigInteger and BigDecimal are also Numbers and must
        // be caught first. Date is not a Number, so any Number left after these checks gets
        // VT_NUMBER.
        if (value == null) {
            return VT_NULL;
        }
        if (value instanceof Variant) {
            return VT_VARIANT;
        }
        if (value instanceof String) {
            return VT_STRING;
        }
        if (value instanceof Character) {
            return VT_CHAR;
        }
        if (value instanceof Boolean) {
            return VT_BOOLEAN;
        }
        if (value instanceof BigInteger) {
            return VT_BIGINTEGER;
        }
        if (value instanceof BigDecimal) {
            return VT_BIGDECIMAL;
        }
        if (value instanceof Date) {
            return VT_DATE;
        }
        if (value instanceof Number) {
            return VT_NUMBER;
        }
        return VT_OBJECT;
    }

    public Object getValue() {
        return value;
    }

    /**
     * 不受打印屏蔽影响的值；VariantExt 屏蔽时 getValue 给出掩码，这里仍给真实值。
     */
    public Object getRealValue() {
        return getValue();
    }

    public int getVt() {
        return vt;
    }

    /**
     * 是否允许打印真实值。
     */
    public boolean isCanPrint() {
        return true;
    }

    /**
     * 以给定类型码保存对象，不做类型检查。
     */
    public void setObject(Object value, int vt) {
        this.value = value;
        this.vt = vt;
    }

    public void setBigDecimal(BigDecimal value) {
        // A null BigDecimal is stored as VT_NULL rather than as a BigDecimal code with no value.
        setObject(value, value == null ? VT_NULL : VT_BIGDECIMAL);
    }

    /**
     * 复制另一个值。被屏蔽(不允许打印)的值只复制其显示文本。
     */
    public void setVariant(Variant other) {
        if (other == null) {
            setObject(null, VT_NULL);
        } else if (!other.isCanPrint()) {
            // toString reads getValue, so whatever getValue returns on the masked value becomes
            // the copied String.
            setObject(other.toString(), VT_STRING);
        } else {
            setObject(other.value, other.vt);
        }
    }

    /**
     * 引用所指向的 Variant：值是 Variant 时返回它，否则返回自身。
     */
    public Variant getVariant() {
        if (value instanceof Variant) {
            return (Variant) value;
        }
        return this;
    }

    /**
     * 空值、null，或引用/嵌套的值为空。
     */
    public boolean isNull() {
        if (vt == VT_EMPTY || vt == VT_NULL || value == null) {
            return true;
        }
        // The value != this check stops a Variant that holds itself from recursing forever.
        if (value instanceof Variant && value != this) {
            return ((Variant) value).isNull();
        }
        return false;
    }

    /**
     * 能否作为数值运算；能时把数值写入 out(数值类型原样，字符串转为 BigDecimal)。
     */
    public boolean isNumeric(Variant out) {
        if (value instanceof Variant && value != this) {
            return ((Variant) value).isNumeric(out);
        }
        switch (vt) {
            case VT_BIGINTEGER:
            case VT_BIGDECIMAL:
            case VT_NUMBER:
                if (out != null) {
                    out.setObject(value, vt);
                }
                // A numeric code with a null value, which setObject allows, is still written to
                // out but reported as not numeric.
                return value != null;
            case VT_STRING:
                // Surrounding blanks are trimmed, so " 12.50 " passes and out receives 12.50; an
                // empty or all-blank string is not numeric.
                String text = value == null ? "" : ((String) value).trim();
                if (text.isEmpty()) {
                    return false;
                }
                try {
                    BigDecimal number = new BigDecimal(text);
                    if (out != null) {
                        out.setBigDecimal(number);
                    }
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            default:
                return false;
        }
    }

    /**
     * 数值的 float 形式；布尔为 1/0，字符为其编码，日期为毫秒数，不能转换的为 0。
     */
    public float floatValue() {
        BigDecimal number = toDecimal(this);
        return number == null ? 0f : number.floatValue();
    }

    /**
     * 数值的 long 形式(小数截去)；布尔为 1/0，字符为其编码，日期为毫秒数，不能转换的为 0。
     */
    public long longValue() {
        BigDecimal number = toDecimal(this);
        // longValue truncates toward zero, so 3.9 gives 3 and -3.9 gives -3.
        return number == null ? 0L : number.longValue();
    }

    /**
     * 值转为 BigDecimal；空值或不是数值时为 null。
     */
    static BigDecimal toDecimal(Variant variant) {
        Object v = variant.getValue();
        // Nested Variants are followed until a plain value is reached; the v != variant check
        // stops a self-reference.
        if (v instanceof Variant && v != variant) {
            return toDecimal((Variant) v);
        }
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            double d = ((Number) v).doubleValue();
            // NaN and infinities have no BigDecimal form, so they count as non-numeric and become
            // null.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                return null;
            }
            // Building from toString keeps the printed decimal, so 0.1f gives 0.1 rather than the
            // float's exact binary value.
            return new BigDecimal(v.toString());
        }
        if (v instanceof Number) {
            // Any other Number, such as Integer, Long, Short or Byte, goes through longValue,
            // which drops any fractional part a custom Number may have.
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Boolean) {
            return BigDecimal.valueOf(Util.booleanToInt((Boolean) v));
        }
        if (v instanceof Character) {
            // A character becomes its UTF-16 code, so 'A' gives 65.
            return BigDecimal.valueOf(((Character) v).charValue());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        if (v instanceof String) {
            try {
                // Trimming lets " 42 " convert; text like "abc" gives null rather than an
                // exception.
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    public Variant add(Variant right) throws SyntaxErrorException {
        Variant result = new Variant();
        add(right, result);
        return result;
    }

    /**
     * this + right，结果写入 result。右值为空时结果为左值。
     */
    public void add(Variant right, Variant result) throws SyntaxErrorException {
        // The shortcut applies only when the left side has a value. Here 5 + null returns 5, while
        // null + null and null + 5 go to the left's handler.
        if (right != null && right.isNull() && !isNull()) {
            result.setVariant(this);
            return;
        }
        // A Java null right operand is replaced by a VT_NULL Variant, so handlers never receive
        // null.
        handler().add(this, right == null ? new Variant(null) : right, result);
    }

    public Variant divide(Variant right) throws SyntaxErrorException {
        Variant result = new Variant();
        divide(right, result);
        return result;
    }

    /**
     * this / right，结果写入 result。
     */
    public void divide(Variant right, Variant result) throws SyntaxErrorException {
        // Unlike add, there is no shortcut for an empty right operand; the handler decides, and
        // VarDecimal, for instance, raises divide-by-zero.
        handler().divide(this, right == null ? new Variant(null) : right, result);
    }

    /**
     * 按左值类型码选处理器；数值(13)再按 Java 类型细分。
     */
    private VarBase handler() {
        // The reference flag is tested before the switch because it is combined with other bits.
        // For example, 512 | 13 = 525 would otherwise match no case and reach the object handler.
        if ((vt & VT_BYREF) != 0) {
            return REFERENCES_HANDLER;
        }
        switch (vt) {
            case VT_EMPTY:
            case VT_NULL:
                return NULL_HANDLER;
            case VT_ERROR:
                return ERROR_HANDLER;
            case VT_CHAR:
            case VT_BOOLEAN:
            case VT_BIGINTEGER:
            case VT_BIGDECIMAL:
                return DECIMAL_HANDLER;
            case VT_STRING:
                return STRING_HANDLER;
            case VT_DATE:
                return DATE_HANDLER;
            case VT_NUMBER:
                // Integer, Long, Short and Float each get a dedicated handler. Double, Byte and
                // any other value under VT_NUMBER fall to the BigDecimal handler.
                if (value instanceof Integer) {
                    return INTEGER_HANDLER;
                }
                if (value instanceof Long) {
                    return LONG_HANDLER;
                }
                if (value instanceof Short) {
                    return SHORT_HANDLER;
                }
                if (value instanceof Float) {
                    return FLOAT_HANDLER;
                }
                return DECIMAL_HANDLER;
            case VT_VARIANT:
                return VARIANT_HANDLER;
            default:
                return OBJECT_HANDLER;
        }
    }

    /**
     * 值的文本：空为 ""，BigDecimal 不用科学计数法。
     */
    @Override
    public String toString() {
        // Reads through getValue, so a subclass that overrides getValue also controls the text.
        Object v = getValue();
        if (v == null) {
            return "";
        }
        if (v instanceof BigDecimal) {
            // toPlainString avoids exponent notation, so a stripped 1E+2 prints as 100.
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }
}
