package kd.bos.print.api.metedata;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

import kd.bos.context.RequestContext;
import kd.bos.lang.Lang;

/**
 * 多语言值: a value per language code (zh_CN, en_US ...).
 */
public class LocaleValue<T> extends HashMap<String, T> {

    public LocaleValue() {
    }

    /** Stores the value for the current language. */
    public LocaleValue(T value) {
        put(RequestContext.get().getLang().toString(), value);
    }

    /** The value for the current language, else the default one. */
    public T getLocaleValue() {
        T value = get(RequestContext.get().getLang().toString());
        return value != null ? value : getDefaultValue();
    }

    /** The simplified Chinese value, else any stored one. */
    public T getDefaultValue() {
        T value = get(Lang.zh_CN.toString());
        if (value == null && !isEmpty()) {
            value = values().iterator().next();
        }
        return value;
    }

    /** Reads the language map of a template JSON; the values keep their JSON types. */
    public static class Reader implements ObjectDeserializer {

        @SuppressWarnings("unchecked")
        @Override
        public <V> V deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            Map<String, Object> values = parser.parseObject();
            if (values == null) {
                return null;
            }
            LocaleValue<Object> result = new LocaleValue<>();
            result.putAll(values);
            return (V) result;
        }

        @Override
        public int getFastMatchToken() {
            return JSONToken.LBRACE;
        }
    }
}
