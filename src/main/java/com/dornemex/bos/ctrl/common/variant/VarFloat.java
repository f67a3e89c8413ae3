/*
 * Adds a float left operand to a right operand, choosing the arithmetic by the right side's type
 * code. Primitive kinds go through Util.add, and BigInteger is first converted to double. String
 * and BigDecimal operands are summed exactly as BigDecimal, and a wrapped variant is unwrapped and
 * dispatched again through left.add.
 */
package com.dornemex.bos.ctrl.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

class VarFloat extends VarBase {

	@Override
	protected void add(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
		float leftval = ((float) left.getValue());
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
                // Float.toString gives the shortest decimal text, so 0.1f enters as 0.1 rather
                // than its binary expansion, and "2.5" plus 0.1f gives 2.6. A string that is not a
                // number makes the BigDecimal constructor throw NumberFormatException.
                intermediateVar.setObject(new BigDecimal((String)right.getValue()).add(new BigDecimal(Float.toString(leftval))), Variant.VT_BIGDECIMAL);
				break;
			case Variant.VT_NUMBER:
				Util.add(leftval,right.floatValue(), intermediateVar);
				break;
			case Variant.VT_BIGINTEGER:
				Util.add(leftval, ((BigInteger) right.getValue()).doubleValue(), intermediateVar);
				break;
			case Variant.VT_BIGDECIMAL:
		        intermediateVar.setObject(((BigDecimal) right.getValue()).add(new BigDecimal(Float.toString(leftval))), Variant.VT_BIGDECIMAL);
				break;
			case Variant.VT_CHAR:
				Util.add(leftval, ((Character) right.getValue()).charValue(), intermediateVar);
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
	protected void divide(Variant left, Variant right, Variant result)
			throws SyntaxErrorException {
		
	}
}
