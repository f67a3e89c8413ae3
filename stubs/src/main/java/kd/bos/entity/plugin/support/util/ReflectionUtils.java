package kd.bos.entity.plugin.support.util;

import java.lang.reflect.AccessibleObject;

/**
 * Host stand-in: reflection helpers of the plug-in support.
 */
public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /** Makes a field, method or constructor accessible, private ones included. */
    public static void makeAccessible(AccessibleObject object) {
        if (object != null && !object.isAccessible()) {
            object.setAccessible(true);
        }
    }
}
