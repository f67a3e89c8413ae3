package kd.bos.exception;

/**
 * Host stand-in: a business error whose message is shown to the user as it is.
 */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(new ErrorCode("bos.biz", message));
    }

    /** A business error with an error code, caused by another exception. */
    public KDBizException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(cause, errorCode, args);
    }
}
