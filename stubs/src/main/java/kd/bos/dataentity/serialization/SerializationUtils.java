package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: the platform's JSON serialisation, done with fastjson. A data entity is written
 * as an object of its property values (its primary key as "id"; entries as arrays, references as
 * objects).
 */
public final class SerializationUtils {

    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, (serializer, object, fieldName, fieldType, features) ->
                serializer.write(values((DynamicObject) object)));
    }

    private SerializationUtils() {
    }

    /**
     * The JSON text as the type; read as a Map, List or Object, JSON objects come as LinkedHashMaps
     * and arrays as ArrayLists all the way down, as the platform's serialiser gives them.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJsonString(String json, Class<T> type) {
        if (type == Map.class || type == Object.class || type == java.util.List.class) {
            return (T) plain(JSON.parse(json));
        }
        return JSON.parseObject(json, type);
    }

    private static Object plain(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof java.util.List) {
            java.util.List<Object> list = new java.util.ArrayList<>();
            for (Object o : (java.util.List<?>) value) {
                list.add(plain(o));
            }
            return list;
        }
        return value;
    }

    /** A JSON array text as a list of the given element type. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static java.util.List fromJsonStringToList(String json, Class type) {
        return JSON.parseArray(json, type);
    }

    /** The JSON text; an object met twice is written out twice (no "$ref"), as the platform's serialiser does. */
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, CONFIG, com.alibaba.fastjson.serializer.SerializerFeature.DisableCircularReferenceDetect);
    }

    private static Map<String, Object> values(DynamicObject o) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (o.getDataEntityType().getPrimaryKey() != null) {
            values.put("id", o.getPkValue());
        }
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            values.putIfAbsent(p.getName(), o.get(p.getName()));
        }
        return values;
    }
}
