package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;

import kd.bos.lang.Lang;

/**
 * Host stand-in: the texts of a multi-language field, by language name (e.g. "zh_CN").
 * Its own text is the one of the current request language, else the first one.
 */
public class OrmLocaleValue extends LinkedHashMap<String, String> {

    private static final long serialVersionUID = 1L;

    @Override
    public String toString() {
        String text = get(Lang.get().name());
        if (text == null && !isEmpty()) {
            text = values().iterator().next();
        }
        return text == null ? "" : text;
    }
}
