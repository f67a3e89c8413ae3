/*
 * Reads and writes locale-specific values in a plain property map. getProperty tries the locale
 * key and falls back to the bare name, while setProperty writes to whichever key the locale
 * selects.
 */
package com.dornemex.bos.ctrl.common.util;

import java.util.Locale;
import java.util.Map;

/**
 * 多语言属性：同一属性按语言分别保存在属性表中，键为 "属性名_语言"（如 alias_zh_CN）。
 */
public final class LangUtil {

    private LangUtil() {
    }

    /**
     * 取属性在指定语言下的值；该语言没有值时取不分语言的值（键为属性名本身）。
     */
    public static Object getProperty(Map properties, String name, Locale locale) {
        if (properties == null || name == null) {
            return null;
        }
        if (locale != null) {
            Object value = properties.get(localeKey(name, locale));
            // A key present with a null value counts as missing, so the bare-name value is
            // returned instead.
            if (value != null) {
                return value;
            }
        }
        return properties.get(name);
    }

    /**
     * 设置属性在指定语言下的值；语言为空时设置不分语言的值。
     */
    @SuppressWarnings("unchecked")
    public static void setProperty(Map properties, String name, Locale locale, Object value) {
        if (properties == null || name == null) {
            return;
        }
        properties.put(locale == null ? name : localeKey(name, locale), value);
    }

    private static String localeKey(String name, Locale locale) {
        return name + "_" + locale.toString();
    }
}
