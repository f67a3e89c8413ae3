/*
 * Rejects arithmetic on VT_ERROR values: add and divide both report TYPE_NOT_SUPPORTED through
 * ExprErr with one shared localized message, whatever the operands hold.
 */
package com.dornemex.bos.ctrl.common.variant;

import kd.bos.dataentity.resource.ResManager;

/* VT_ERROR */
class VarError extends VarBase {
    
    /**
     * One message for add and divide; both report error 64 under key Variant_4.
     */
    private static final String NOT_VT_ERROR = "不支持VT_ERROR数据类型的运算";
    
    @Override
    protected void add(Variant left, Variant right , Variant intermediateVar) throws SyntaxErrorException{
        // Neither operand is read, and intermediateVar is never written here.
        ExprErr.goError(ExprErr.TYPE_NOT_SUPPORTED, ResManager.loadKDString(NOT_VT_ERROR, "Variant_4","bos-print-engine"));
    }

    @Override
    protected void divide(Variant left, Variant right, Variant intermediateVar)
            throws SyntaxErrorException {
        // Same report as add, whatever the divisor is.
        ExprErr.goError(ExprErr.TYPE_NOT_SUPPORTED, ResManager.loadKDString(NOT_VT_ERROR, "Variant_4","bos-print-engine"));
        
    }
}
