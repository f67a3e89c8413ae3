/*
 * Checked exception that carries a numeric error code next to its message; the code is fixed at
 * construction and read with getErrorCode.
 */
package com.dornemex.bos.ctrl.common.variant;

/**
 * 表达式值运算出错：不支持的数据类型、除数为零等。errorCode 为 ExprErr 给出的错误号。
 */
public class SyntaxErrorException extends Exception {

    private static final long serialVersionUID = 4130829551846283263L;

    private final long errorCode;

    public SyntaxErrorException(long errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
