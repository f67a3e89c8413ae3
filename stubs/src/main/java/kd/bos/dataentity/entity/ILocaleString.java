package kd.bos.dataentity.entity;

import java.util.Map;

/** Host stand-in: the texts of one multi-language value, by language name (e.g. "zh_CN"). */
public interface ILocaleString extends Map<String, String> {

    /** The text of the current request language, else the first text; "" when there is none. */
    String getLocaleValue();

    /** Sets the text of the current request language. */
    void setLocaleValue(String value);

    /** The Chinese (zh_CN) text, or null. */
    String getLocaleValue_zh_CN();

    /** The text of that language (e.g. "zh_CN"), or null. */
    default String getItem(String lang) {
        return get(lang);
    }
}
