/*
 * Both operations first unwrap a referenced or nested right operand and redispatch through left.
 * They then either handle an empty right specially, or convert both sides with Variant.toDecimal
 * and compute in BigDecimal. Any other right type raises the type-not-supported error.
 */
package com.dornemex.bos.ctrl.common.variant;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.resource.ResManager;

/**
 * VT_CHAR、VT_BOOLEAN、VT_BIGINTEGER、VT_BIGDECIMAL 及 Integer/Long/Short/Float 以外的数值：
 * 两边都换成 BigDecimal 精确运算，结果为 BigDecimal(类型码 10)。
 */
class VarDecimal extends VarBase {

    @Override
    protected void add(Variant left, Variant right, Variant intermediateVar) throws SyntaxErrorException {
        int rightVT = right.getVt();
        // Any code at or above VT_BYREF is treated as a reference. The referenced Variant is
        // fetched and the add runs again from left, which checks it for emptiness again.
        if (rightVT >= Variant.VT_BYREF) {
            left.add(right.getVariant(), intermediateVar);
            return;
        }
        switch (rightVT) {
            case Variant.VT_EMPTY:
            case Variant.VT_NULL:
                // An empty right leaves the left value as the result, so 5 + null gives 5.
                intermediateVar.setVariant(left);
                break;
            case Variant.VT_VARIANT:
                left.add((Variant) right.getValue(), intermediateVar);
                break;
            case Variant.VT_CHAR:
            case Variant.VT_BOOLEAN:
            case Variant.VT_BIGINTEGER:
            case Variant.VT_BIGDECIMAL:
            case Variant.VT_STRING:
            case Variant.VT_DATE:
            case Variant.VT_NUMBER:
                // Strings, dates, characters and booleans are converted too, so "2.5" plus true
                // gives 3.5, and a non-numeric string throws through decimalValue.
                intermediateVar.setBigDecimal(decimalValue(left).add(decimalValue(right)));
                break;
            default:
                notSupported();
        }
    }

    @Override
    protected void divide(Variant left, Variant right, Variant intermediateVar) throws SyntaxErrorException {
        int rightVT = right.getVt();
        if (rightVT >= Variant.VT_BYREF) {
            left.divide(right.getVariant(), intermediateVar);
            return;
        }
        switch (rightVT) {
            case Variant.VT_EMPTY:
            case Variant.VT_NULL:
                // Dividing by an empty value is treated the same as dividing by zero.
                ExprErr.goError(ExprErr.DIVIDE_BY_ZERO, null);
                break;
            case Variant.VT_VARIANT:
                left.divide((Variant) right.getValue(), intermediateVar);
                break;
            case Variant.VT_CHAR:
            case Variant.VT_BOOLEAN:
            case Variant.VT_BIGINTEGER:
            case Variant.VT_BIGDECIMAL:
            case Variant.VT_STRING:
            case Variant.VT_DATE:
            case Variant.VT_NUMBER:
                BigDecimal divisor = decimalValue(right);
                if (divisor.signum() == 0) {
                    ExprErr.goError(ExprErr.DIVIDE_BY_ZERO, null);
                }
                // DECIMAL128 rounds to 34 significant digits, so 1 / 3 ends in a run of 34 threes
                // instead of throwing on a non-terminating expansion.
                BigDecimal quotient = decimalValue(left).divide(divisor, MathContext.DECIMAL128);
                // Stripping turns 10 / 4 into 2.5 and 200 / 2 into 1E+2, which Variant.toString
                // still prints as 100.
                intermediateVar.setBigDecimal(quotient.stripTrailingZeros());
                break;
            default:
                notSupported();
        }
    }

    /**
     * 左值或右值不能转为数值（如不能转为数值的文本）时报不支持。
     */
    private static BigDecimal decimalValue(Variant operand) throws SyntaxErrorException {
        BigDecimal value = Variant.toDecimal(operand);
        if (value == null) {
            notSupported();
        }
        return value;
    }

    private static void notSupported() throws SyntaxErrorException {
        ExprErr.goError(ExprErr.TYPE_NOT_SUPPORTED,
                ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "bos-print-engine"));
    }
}
