/*
 * Single test for a string that is null or has length zero.
 */
package com.dornemex.bos.ctrl.common.util;

/**
 * 字符串工具
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * null 或空串
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.isEmpty();
    }
}
