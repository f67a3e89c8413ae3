/*
 * Adds a short left operand to a right operand picked by its type code, widening the short to int
 * first. Dates add their epoch milliseconds, strings and BigDecimal yield an exact BigDecimal, and
 * BigInteger yields a BigInteger. Other primitives go through Util.add, and a wrapped variant is
 * unwrapped and re-dispatched through left.add.
 */
package com.dornemex.bos.ctrl.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/**
 * VT_I2
 */
class VarShort extends VarBase {

	@Override
	protected void add(Variant left, Variant right, Variant intermediateVar) throws SyntaxErrorException{
		// The cast unboxes a Short and then widens it, so -5 stays int -5; any other boxed class
		// throws ClassCastException.
		int leftval = (short) left.getValue();
		int rightVT = right.getVt();
		if (rightVT < Variant.VT_BYREF){
			switch (rightVT){
			case Variant.VT_DATE:
                Util.add(leftval, ((Date) right.getValue()).getTime(), intermediateVar);
                break;
			case Variant.VT_BOOLEAN:		
				Util.add(leftval, Util.booleanToInt((Boolean) right.getValue()), intermediateVar);
				break;				
			case Variant.VT_STRING:
	            // BigDecimal.valueOf on the int gives an exact scale-0 value, so "1.50" plus 3 is
	            // 4.50.
	            intermediateVar.setObject(new BigDecimal((String)right.getValue()).add(BigDecimal.valueOf(leftval)), Variant.VT_BIGDECIMAL);
	            break;
			case Variant.VT_BIGDECIMAL:
				intermediateVar.setObject(((BigDecimal) right.getValue()).add(BigDecimal.valueOf(leftval)), Variant.VT_BIGDECIMAL);
				break;
			case Variant.VT_CHAR:
				Util.add(leftval, ((Character) right.getValue()).charValue(), intermediateVar);
				break;
			case Variant.VT_NUMBER:
				Util.add(leftval,right.longValue(), intermediateVar);
				break;
			case Variant.VT_BIGINTEGER:
				intermediateVar.setObject(((BigInteger) right.getValue()).add(BigInteger.valueOf(leftval)), Variant.VT_BIGINTEGER);
				break;
			case Variant.VT_VARIANT:
				left.add((Variant) right.getValue(), intermediateVar);
				break;
			default:
				ExprErr.goError(ExprErr.TYPE_NOT_SUPPORTED, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0","bos-print-engine"));
			}
		}
	}

	@Override
	protected void divide(Variant left, Variant right, Variant intermediateVar)
			throws SyntaxErrorException {
		
		
	}
	
}
