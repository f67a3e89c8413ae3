/*
 * Error codes for expression arithmetic, plus the one method that raises them, so callers get a
 * SyntaxErrorException carrying the code.
 */
package com.dornemex.bos.ctrl.common.variant;

/**
 * 表达式运算错误号。goError 总是抛出 SyntaxErrorException。
 */
public final class ExprErr {

    /**
     * 除数为零(或空值除以空值)。
     */
    public static final long DIVIDE_BY_ZERO = 2L;

    /**
     * 不支持该数据类型的运算。
     */
    public static final long TYPE_NOT_SUPPORTED = 64L;

    private ExprErr() {
    }

    /**
     * 抛出带错误号的运算异常；msg 为空时按错误号给出说明。
     */
    public static void goError(long code, String msg) throws SyntaxErrorException {
        String message = msg;
        // For example, goError(64, null) throws with the message "expression error 64".
        if (message == null || message.isEmpty()) {
            if (code == DIVIDE_BY_ZERO) {
                message = "divide by zero";
            } else {
                message = "expression error " + code;
            }
        }
        throw new SyntaxErrorException(code, message);
    }
}
