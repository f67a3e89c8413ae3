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

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /** A JSON array text as a list of the given element type. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static java.util.List fromJsonStringToList(String json, Class type) {
        return JSON.parseArray(json, type);
    }

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, CONFIG);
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
