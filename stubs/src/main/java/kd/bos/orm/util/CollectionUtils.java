package kd.bos.orm.util;

import java.util.Collection;

/**
 * Host stand-in: collection checks of the ORM utilities.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
