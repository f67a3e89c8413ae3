package kd.bos.exception;

/**
 * Host stand-in: the platform's unchecked exception, carrying an error code. The message is
 * the code's message, formatted with the arguments when there are any.
 */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ErrorCode errorCode;

    /** An exception with a plain message and no error code. */
    public KDException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args));
        this.errorCode = errorCode;
    }

    /** The same, caused by another exception. */
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(ErrorCode errorCode, Object... args) {
        String msg = errorCode == null ? null : errorCode.getMessage();
        return msg != null && args != null && args.length > 0 ? String.format(msg, args) : msg;
    }
}
