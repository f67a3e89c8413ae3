package com.dornemex.bos.ctrl.common.variant;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

/* VT_INT */
class VarInteger extends VarBase {

	@Override
	protected void add(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
		// Left must hold an Integer; a Long or Short here throws ClassCastException.
		int leftval = ((int) left.getValue());
		int rightVT = right.getVt();
		// Codes 512 and above leave intermediateVar untouched.
		if (rightVT < 512){
			switch (rightVT){
			case 0:
				intermediateVar.setVariant(left);
				break;
			case 12:
			    Util.add(leftval, ((Date) right.getValue()).getTime(), intermediateVar);
			    break;
			case 8:		
				int param2val = Util.booleanToInt((Boolean) right.getValue());
				Util.add(leftval, param2val, intermediateVar);
				break;
			case 11:
				// Parses the text as a number; "12.5" works, "abc" throws NumberFormatException.
				BigDecimal tempBigDecimal = new BigDecimal((String)right.getValue());
                intermediateVar.setObject(tempBigDecimal.add(BigDecimal.valueOf(leftval)), 10);
				break;
			case 10:
				BigDecimal tempDecimal = (BigDecimal) right.getValue();
				intermediateVar.setObject(tempDecimal.add(BigDecimal.valueOf(leftval)), 10);
				break;
			case 7:
				char rightChar = ((Character) right.getValue()).charValue();
				Util.add(leftval, rightChar, intermediateVar);
				break;
			case 13:
                long rightLongData = right.longValue();
                Util.add(leftval,rightLongData, intermediateVar);
                break;
			case 9:
				BigInteger tempBigInteger = (BigInteger) right.getValue();
				// Stays exact in BigInteger and keeps result code 9, unlike the Float handler.
				intermediateVar.setObject(tempBigInteger.add(BigInteger.valueOf(leftval)), 9);
				break;
			case 15:
				Variant tempVar = null;
				// Unwrap the nested Variant and add again from left.
				tempVar = (Variant) right.getValue();
				left.add(tempVar, intermediateVar);
				break;
			default:
				ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "bos-print-engine"));
			}
		}
	}
	
	@Override
	protected void divide(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
		
	}
}
