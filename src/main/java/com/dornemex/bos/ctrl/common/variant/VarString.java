/*
 * Makes string operands behave numerically when both sides are numeric and as text otherwise. Two
 * numeric operands are summed as numbers; otherwise the right operand's text is appended to the
 * left string. Division has no text form and fails unless both sides are numeric.
 */
package com.dornemex.bos.ctrl.common.variant;

import kd.bos.dataentity.resource.ResManager;

class VarString extends VarBase {
    
    public static final String VARIANT_2 = "Variant_2";

    @Override
	protected void add(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
        Variant vleft = new Variant();
        Variant vright = new Variant();
        // isNumeric writes the converted values into the fresh holders. The && short-circuits, so
        // the right side is only checked once the left passes.
        if (left.isNumeric(vleft) && right.isNumeric(vright)){
            intermediateVar.setVariant(vleft.add(vright));
		}
		else{
		    if (right.getVt() == Variant.VT_STRING){
	            intermediateVar.setObject(((String)left.getValue()).concat((String)right.getValue()), Variant.VT_STRING);
		    }
		    else{
	            intermediateVar.setObject(((String)left.getValue()).concat(right.toString()), Variant.VT_STRING);
		    }
			
		}
	}

	@Override
	protected void divide(Variant left, Variant right, Variant intermediateVar)
			throws SyntaxErrorException {
        Variant vleft = new Variant();
        Variant vright = new Variant();
        if (left.isNumeric(vleft) && right.isNumeric(vright)){
            intermediateVar.setVariant(vleft.divide(vright));
		}
		else{
            ExprErr.goError(ExprErr.TYPE_NOT_SUPPORTED,  ResManager.loadKDString("不支持该数据类型的运算",VARIANT_2, "bos-print-engine"));
		}
	}
}
