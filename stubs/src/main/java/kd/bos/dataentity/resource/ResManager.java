package kd.bos.dataentity.resource;

/**
 * Host stand-in: the platform's resource texts. There are no translations here, so the text
 * given in the code is the text returned, formatted with String.format when arguments are given.
 */
public final class ResManager {

    private ResManager() {
    }

    /** The current request's language name (e.g. "zh_CN"), or null. */
    public static String getLanguage() {
        kd.bos.context.RequestContext rc = kd.bos.context.RequestContext.get();
        return rc.getLang() == null ? null : rc.getLang().name();
    }

    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
