/*
 * Converts the left date into a BigDecimal Variant of its epoch milliseconds and reruns the
 * operation on it. VarDecimal's rules then decide the result and any error, so later dates give
 * larger numbers.
 */
package com.dornemex.bos.ctrl.common.variant;

import java.math.BigDecimal;
import java.util.Date;

/**
 * VT_DATE：日期按其毫秒数参与运算(与数值处理器中日期右值的做法一致)，结果为数值。
 */
class VarDate extends VarBase {

    @Override
    protected void add(Variant left, Variant right, Variant intermediateVar) throws SyntaxErrorException {
        asNumber(left).add(right, intermediateVar);
    }

    @Override
    protected void divide(Variant left, Variant right, Variant intermediateVar) throws SyntaxErrorException {
        asNumber(left).divide(right, intermediateVar);
    }

    private static Variant asNumber(Variant left) {
        Date date = (Date) left.getValue();
        return new Variant(BigDecimal.valueOf(date.getTime()));
    }
}
