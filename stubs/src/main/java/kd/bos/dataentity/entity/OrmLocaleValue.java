package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

/**
 * Host stand-in: the texts of a multi-language field, by language name (e.g. "zh_CN").
 * Its own text is the one of the current request language, else the first one.
 */
public class OrmLocaleValue extends LinkedHashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;

    /** The text of the current request language, else the first one; "" when there is none. */
    @Override
    public String getLocaleValue() {
        return toString();
    }

    /** Sets the text of the current request language. */
    @Override
    public void setLocaleValue(String value) {
        put(Lang.get().name(), value);
    }

    @Override
    public String getLocaleValue_zh_CN() {
        return get("zh_CN");
    }

    @Override
    public String toString() {
        String text = get(Lang.get().name());
        if (text == null && !isEmpty()) {
            text = values().iterator().next();
        }
        return text == null ? "" : text;
    }
}
