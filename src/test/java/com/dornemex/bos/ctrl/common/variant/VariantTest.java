package com.dornemex.bos.ctrl.common.variant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.junit.Test;

/**
 * Expression values of the old engine: Variant hands add and divide to the Var* handler of the
 * left value's type.
 */
public class VariantTest {

    @Test
    public void additionFollowsTheLeftValuesType() throws Exception {
        // numbers: integers widen on overflow, floats add as their decimal texts, text is read as a number
        assertEquals(3L + Integer.MAX_VALUE, new Variant(Integer.MAX_VALUE).add(new Variant(3)).getValue());
        assertEquals(BigInteger.valueOf(Long.MAX_VALUE).add(BigInteger.ONE),
                new Variant(Long.MAX_VALUE).add(new Variant(1L)).getValue());
        assertEquals(0.3f, new Variant(0.1f).add(new Variant(0.2f)).getValue());
        assertEquals(new BigDecimal("4.5"), new Variant(2).add(new Variant("2.5")).getValue());
        assertEquals(new BigDecimal("3.50"),
                new Variant(new BigDecimal("1.25")).add(new Variant(new Variant(new BigDecimal("2.25")))).getValue());
        // texts: numeric texts add up, others are joined; an empty side gives the other one
        assertEquals(new BigDecimal("3"), new Variant("1").add(new Variant("2")).getValue());
        assertEquals("合计:5", new Variant("合计:").add(new Variant(5)).getValue());
        assertEquals("x", new Variant().add(new Variant("x")).getValue());
        assertEquals(new BigDecimal("7"), new Variant(new BigDecimal("7")).add(new Variant(null)).getValue());
        // a value that may not be printed joins as its mask
        VariantExt phone = new VariantExt();
        phone.setObject("13912345678", Variant.VT_STRING);
        phone.setCanPrint(false);
        assertEquals("电话:******", new Variant("电话:").add(phone).getValue());
    }

    @Test
    public void unsupportedOperandsAndDivisionByZeroRaiseTheirCodes() throws Exception {
        assertEquals(new BigDecimal("2.5"), new Variant(new BigDecimal("5")).divide(new Variant(2)).getValue());
        assertError(ExprErr.DIVIDE_BY_ZERO, new Variant(new BigDecimal("5")), new Variant(0), true);
        assertError(ExprErr.TYPE_NOT_SUPPORTED, new Variant("abc"), new Variant(2), true);
        assertError(ExprErr.TYPE_NOT_SUPPORTED, new Variant(new Object()), new Variant(1), false);
        assertError(ExprErr.TYPE_NOT_SUPPORTED, new Variant(new BigDecimal("1")), new Variant("abc"), false);
    }

    private static void assertError(long code, Variant left, Variant right, boolean divide) {
        try {
            Variant result = divide ? left.divide(right) : left.add(right);
            fail("no error, result " + result);
        } catch (SyntaxErrorException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
