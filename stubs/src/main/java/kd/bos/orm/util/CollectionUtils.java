package kd.bos.orm.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Host stand-in: collection checks of the ORM utilities.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isEmpty(java.util.Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    /** The values of a long array as a list. */
    public static List<Long> arrayToList(long[] values) {
        List<Long> list = new ArrayList<>(values == null ? 0 : values.length);
        if (values != null) {
            for (long v : values) {
                list.add(v);
            }
        }
        return list;
    }
}
