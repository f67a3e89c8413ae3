package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;

/**
 * Host stand-in: a multi-language text, its texts by language name ("zh_CN", ...), with "GLang"
 * holding the text for every language.
 */
public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /** Key of the text used for every language that has none of its own. */
    public static final String GLANG = "GLang";

    public LocaleString() {
    }

    /** The same text for every language. */
    public LocaleString(String value) {
        put(GLANG, value);
    }

    @Override
    public String getLocaleValue() {
        String lang = ResManager.getLanguage();
        String text = lang == null ? null : get(lang);
        if (text == null) {
            text = get(GLANG);
        }
        if (text == null && !isEmpty()) {
            text = values().iterator().next();
        }
        return text;
    }

    @Override
    public void setLocaleValue(String value) {
        String lang = ResManager.getLanguage();
        put(lang == null ? GLANG : lang, value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        String text = getLocaleValue();
        return text == null ? "" : text;
    }
}
