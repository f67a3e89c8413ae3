package kd.bos.exception;

/**
 * Host stand-in: error codes of the platform (the message takes the details as %s).
 */
public final class BosErrorCode {

    /** A failure of the system, the details in the message. */
    public static final ErrorCode systemError = new ErrorCode("bos.systemError", "%s");

    /** A file of the file service that is not (or no longer) stored. */
    public static final ErrorCode storageFileNotExist = new ErrorCode("bos.storageFileNotExist", "存储文件不存在：%s");

    private BosErrorCode() {
    }
}
