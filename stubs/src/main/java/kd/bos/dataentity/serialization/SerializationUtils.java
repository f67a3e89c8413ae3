package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

/**
 * Host stand-in: the platform's JSON serialisation, done with fastjson.
 */
public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
