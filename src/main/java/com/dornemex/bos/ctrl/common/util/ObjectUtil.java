/*
 * Null-tolerant equality check that calls a's equals only when a is non-null.
 */
package com.dornemex.bos.ctrl.common.util;

/**
 * 对象工具
 */
public final class ObjectUtil {

    private ObjectUtil() {
    }

    /**
     * 两者都为 null，或 a.equals(b)
     */
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
