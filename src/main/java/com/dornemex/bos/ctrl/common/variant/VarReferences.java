/*
 * Handles a by-reference operand by forwarding add and divide to the variant it refers to. The
 * referenced value's own type decides the arithmetic, while the right operand passes through
 * untouched.
 */
package com.dornemex.bos.ctrl.common.variant;

/**
 * VT_BYREF
 */
class VarReferences extends VarBase {
	
    @Override
	protected void add(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
        left.getVariant().add(right, intermediateVar);
	}

	@Override
	protected void divide(Variant left, Variant right, Variant intermediateVar)
			throws SyntaxErrorException {
		left.getVariant().divide(right, intermediateVar);
	}
	
}
