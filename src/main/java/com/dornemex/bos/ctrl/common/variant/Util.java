/*
 * Arithmetic helpers for Variant values. Each add overload stores its sum in the given result with
 * the matching type code.
 */
package com.dornemex.bos.ctrl.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * 数值相加并把结果按类型写入 Variant。整型相加溢出时升为更宽的类型。
 */
final class Util {

    private Util() {
    }

    static void add(int left, int right, Variant result) {
        // Adding as long cannot overflow, so Integer.MAX_VALUE + 1 yields 2147483648, which falls
        // outside int range and is stored as a Long.
        long sum = (long) left + (long) right;
        if (sum >= Integer.MIN_VALUE && sum <= Integer.MAX_VALUE) {
            result.setObject(Integer.valueOf((int) sum), Variant.VT_NUMBER);
        } else {
            result.setObject(Long.valueOf(sum), Variant.VT_NUMBER);
        }
    }

    static void add(long left, long right, Variant result) {
        long sum = left + right;
        // 同号相加而结果变号即溢出
        if (((left ^ sum) & (right ^ sum)) < 0) {
            // For example, Long.MAX_VALUE + 1 wraps to a negative long, the test fires, and the
            // exact sum 9223372036854775808 is kept as a BigInteger.
            result.setObject(BigInteger.valueOf(left).add(BigInteger.valueOf(right)), Variant.VT_BIGINTEGER);
        } else {
            result.setObject(Long.valueOf(sum), Variant.VT_NUMBER);
        }
    }

    static void add(float left, float right, Variant result) {
        // 按十进制文本相加，0.1f + 0.2f 得 0.3
        BigDecimal sum = new BigDecimal(Float.toString(left)).add(new BigDecimal(Float.toString(right)));
        result.setObject(Float.valueOf(sum.floatValue()), Variant.VT_NUMBER);
    }

    static void add(double left, double right, Variant result) {
        // Going through Double.toString uses the shortest decimal form, so 0.1 + 0.2 comes out as
        // 0.3 rather than 0.30000000000000004.
        BigDecimal sum = new BigDecimal(Double.toString(left)).add(new BigDecimal(Double.toString(right)));
        result.setObject(Double.valueOf(sum.doubleValue()), Variant.VT_NUMBER);
    }

    /**
     * true 为 1，false 与 null 为 0。
     */
    static int booleanToInt(Boolean value) {
        return value != null && value.booleanValue() ? 1 : 0;
    }
}
