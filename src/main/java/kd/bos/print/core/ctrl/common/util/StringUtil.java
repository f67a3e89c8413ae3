/*
 * A single string helper whose equality check accepts null on either side without throwing.
 */
package kd.bos.print.core.ctrl.common.util;

/**
 * 打印引擎的字符串工具。
 */
public final class StringUtil {

    private StringUtil() {
    }

    /**
     * 两个都为 null 或内容相同时为 true，区分大小写。
     */
    public static boolean equals(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }
}
