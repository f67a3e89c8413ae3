package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

/** Host stand-in: the platform's languages. */
public enum Lang {
    zh_CN(Locale.SIMPLIFIED_CHINESE), en_US(Locale.US), zh_TW(Locale.TRADITIONAL_CHINESE);

    private final Locale locale;

    Lang(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }

    /** The language of the current request. */
    public static Lang get() {
        return RequestContext.get().getLang();
    }
}
