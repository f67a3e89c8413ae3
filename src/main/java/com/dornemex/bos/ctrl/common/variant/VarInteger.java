/*
 * Adds an int left operand to a right operand chosen by its type code, keeping exact types where
 * it can. Strings and BigDecimal give a BigDecimal, BigInteger gives a BigInteger, and other
 * primitive kinds go through Util.add. An empty right operand returns the left value unchanged,
 * and a wrapped variant is unwrapped and re-dispatched.
 */
package com.dornemex.bos.ctrl.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/* VT_INT */
class VarInteger extends VarBase {

	@Override
	protected void add(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
		// The cast unboxes an Integer, so a left value of any other class throws
		// ClassCastException.
		int leftval = ((int) left.getValue());
		int rightVT = right.getVt();
		if (rightVT < Variant.VT_BYREF){
			switch (rightVT){
			case Variant.VT_EMPTY:
				intermediateVar.setVariant(left);
				break;
			case Variant.VT_DATE:
			    Util.add(leftval, ((Date) right.getValue()).getTime(), intermediateVar);
			    break;
			case Variant.VT_BOOLEAN:		
				Util.add(leftval, Util.booleanToInt((Boolean) right.getValue()), intermediateVar);
				break;
			case Variant.VT_STRING:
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
				// Staying in BigInteger avoids overflow, so 9223372036854775807 plus 1 gives
				// 9223372036854775808 exactly.
				intermediateVar.setObject(((BigInteger) right.getValue()).add(BigInteger.valueOf(leftval)), Variant.VT_BIGINTEGER);
				break;
			case Variant.VT_VARIANT:
				left.add((Variant) right.getValue(), intermediateVar);
				break;
			default:
				ExprErr.goError(ExprErr.TYPE_NOT_SUPPORTED, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "bos-print-engine"));
			}
		}
	}
	
	@Override
	protected void divide(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
		
	}
}
