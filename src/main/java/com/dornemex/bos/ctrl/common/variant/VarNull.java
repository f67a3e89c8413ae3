/*
 * Treats a null left operand as zero in arithmetic. Null plus null is a BigDecimal 0.0, and null
 * plus x returns x unchanged. Null divided by null raises DIVIDE_BY_ZERO, and null divided by
 * anything else is 0.0.
 */
package com.dornemex.bos.ctrl.common.variant;

import java.math.BigDecimal;

/**
 * VT_NULL
 */
class VarNull extends VarBase {

    @Override
    protected void add(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
    	if (right.isNull())
    		intermediateVar.setBigDecimal(BigDecimal.valueOf(0.0));
    	else
    		intermediateVar.setVariant(right);
    }

	@Override
	protected void divide(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
		if (right.isNull()){
			ExprErr.goError(ExprErr.DIVIDE_BY_ZERO, null);
		}
		else{
			intermediateVar.setBigDecimal(BigDecimal.valueOf(0.0));
		}
	}

}
