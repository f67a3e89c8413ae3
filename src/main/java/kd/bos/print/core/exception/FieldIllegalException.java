/*
 * Unchecked, so callers need not declare it; it carries only a message.
 */
package kd.bos.print.core.exception;

/**
 * 字段值类型与字段类型不符
 */
public class FieldIllegalException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FieldIllegalException(String message) {
        super(message);
    }
}
