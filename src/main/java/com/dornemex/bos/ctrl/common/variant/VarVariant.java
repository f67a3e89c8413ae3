/*
 * Unwraps a left operand that holds another Variant and re-runs add or divide on the inner value.
 * Nesting is peeled one level per call until a concrete type handles it.
 */
package com.dornemex.bos.ctrl.common.variant;

/**
 * VT_VARIANT
 */
class VarVariant extends VarBase {

	@Override
	protected void add(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
		((Variant)left.getValue()).add(right, intermediateVar);
	}

	@Override
	protected void divide(Variant left, Variant right, Variant intermediateVar)
			throws SyntaxErrorException {
		((Variant)left.getValue()).divide(right, intermediateVar);
	}

}
