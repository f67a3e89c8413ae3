package kd.bos.fs.util;

/**
 * Host stand-in: the file service's text checks.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
