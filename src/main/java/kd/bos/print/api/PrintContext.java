package kd.bos.print.api;

/**
 * 打印上下文: the print language of the print running on this thread.
 */
public class PrintContext {

    private static final ThreadLocal<PrintContext> CURRENT = ThreadLocal.withInitial(PrintContext::new);

    private String lang;

    public static PrintContext get() {
        return CURRENT.get();
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
