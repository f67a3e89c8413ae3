package kd.bos.dataentity.utils;

import java.util.Collection;
import java.util.Map;

/**
 * Host stand-in: object checks of the platform.
 */
public final class ObjectUtils {

    private ObjectUtils() {
    }

    /** True for null, a blank text, an empty collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(value) == 0;
        }
        return false;
    }
}
