package kd.bos.print.core.exception;

/**
 * 打印执行异常，code 标明原因：
 * "-1" 执行失败，"0" 模板内容超出页面，"2" 输出页数超出限制，"3" 插件调用参数不合法，"4" 模板不存在
 */
public class PrintException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String code;

    public PrintException(String code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The message is the cause's own message.
     */
    public PrintException(String code, Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
