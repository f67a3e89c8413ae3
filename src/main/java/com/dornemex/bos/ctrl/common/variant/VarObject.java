/*
 * Rejects both arithmetic operations on a generic object operand by raising TYPE_NOT_SUPPORTED,
 * whatever the right operand is.
 */
package com.dornemex.bos.ctrl.common.variant;

import kd.bos.dataentity.resource.ResManager;

/* VT_OBJECT */
class VarObject extends VarBase {
	
	/**
	 * Default message text passed to ResManager.loadKDString under resource key Variant_5, shared
	 * by add and divide.
	 */
	private static final String NOT_SUPPORT_UNKONOW = "不支持未知数据类型的运算";

    @Override
	protected void add(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
		ExprErr.goError(ExprErr.TYPE_NOT_SUPPORTED, ResManager.loadKDString(NOT_SUPPORT_UNKONOW, "Variant_5", "bos-print-engine"));
	}

	@Override
	protected void divide(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
		ExprErr.goError(ExprErr.TYPE_NOT_SUPPORTED, ResManager.loadKDString(NOT_SUPPORT_UNKONOW, "Variant_5", "bos-print-engine"));
	}
}
