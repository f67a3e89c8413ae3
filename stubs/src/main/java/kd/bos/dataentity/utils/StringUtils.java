package kd.bos.dataentity.utils;

/**
 * Host stand-in: the platform's string helper. A value counts as blank when it is null or its
 * text is empty or only white space.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Whether the text starts with the prefix; false when either is null. */
    public static boolean startsWith(String text, String prefix) {
        return text != null && prefix != null && text.startsWith(prefix);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The text split at any of the separator characters, empty pieces left out; null for null. */
    public static String[] split(String text, String separatorChars) {
        if (text == null) {
            return null;
        }
        java.util.List<String> parts = new java.util.ArrayList<>();
        java.util.StringTokenizer tokens = new java.util.StringTokenizer(text, separatorChars == null ? " \t\n\r\f"
                : separatorChars);
        while (tokens.hasMoreTokens()) {
            parts.add(tokens.nextToken());
        }
        return parts.toArray(new String[0]);
    }

    /** The items' texts joined with the separator; a null item adds nothing. */
    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            if (items[i] != null) {
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }

    /** Whether the text contains the search text; false when either is null. */
    public static boolean contains(String text, String search) {
        return org.apache.commons.lang3.StringUtils.contains(text, search);
    }

    /** The text with every match of the regular expression (DOTALL) replaced; null stays null. */
    public static String replacePattern(String text, String regex, String replacement) {
        return org.apache.commons.lang3.RegExUtils.replacePattern(text, regex, replacement);
    }

    /** The index of the last occurrence of the search text, -1 when none or either is null. */
    public static int lastIndexOf(String text, String search) {
        return org.apache.commons.lang3.StringUtils.lastIndexOf(text, search);
    }

    /** The text after the first occurrence of the separator ("" when it does not occur). */
    public static String substringAfter(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfter(text, separator);
    }

    /** The text before the first occurrence of the separator (the whole text when it does not occur). */
    public static String substringBefore(String text, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBefore(text, separator);
    }
}
