/*
 * Turns a pattern string into a shared IFormat and uses it to format Variant values. getFormat
 * caches one instance per pattern. create trims the pattern and chooses plain text for empty or
 * "-", a number format when isNumberPattern accepts it, and otherwise a date format after
 * toJavaDatePattern rewrites Excel-style m letters. A pattern the JDK rejects falls back to plain
 * text. The date and number formats build a new JDK formatter on each call and fall back to the
 * value's own text when it cannot be read as a date or a number.
 */
package kd.bos.print.core.ctrl.common.digitalstyle;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.dornemex.bos.ctrl.common.variant.Variant;

/**
 * 显示格式工厂。格式串为日期时间格式(yyyy-MM-dd HH:mm:ss 一类，也接受 Excel 式的
 * yyyy-mm-dd、hh:mm AM/PM)或数字格式(#,##0.00、0.00% 一类)。
 * <p>
 * 日期格式用于 Date 值，以及能按常见日期时间写法解析的文本(如 "2024-01-02 10:20:30"、
 * "10:20:30"、Date.toString() 的文本)；数字格式用于数值和数字文本。
 * 空格式或 "-" 原样输出。
 */
public final class Formats {

    /**
     * Keyed by the untrimmed pattern, so " 0.00" and "0.00" are cached as separate instances that
     * format alike but each keep their own getPattern text.
     */
    private static final Map<String, IFormat> FORMATS = new ConcurrentHashMap<>();

    /**
     * 文本解析成日期时依次尝试的写法。
     */
    private static final String[] DATE_TEXT_PATTERNS = { "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm",
            "yyyy/MM/dd", "yyyy年MM月dd日 HH:mm:ss", "yyyy年MM月dd日", "HH:mm:ss", "HH:mm" };

    /**
     * Tried last, with Locale.US, so English day and month names from Date.toString() parse
     * whatever the default locale is.
     */
    private static final String DATE_TO_STRING_PATTERN = "EEE MMM dd HH:mm:ss zzz yyyy";

    private Formats() {
    }

    /**
     * 按格式串取格式，同一格式串共用一个实例(实例无状态，可多线程使用)。
     */
    public static IFormat getFormat(String pattern) {
        // A null pattern shares the cache entry of the empty pattern and therefore formats as
        // plain text.
        String key = pattern == null ? "" : pattern;
        // computeIfAbsent runs create at most once per key, even when calls arrive concurrently.
        return FORMATS.computeIfAbsent(key, Formats::create);
    }

    private static IFormat create(String pattern) {
        // The trimmed copy decides the kind and is what the JDK sees; the untrimmed pattern is
        // kept for getPattern.
        String p = pattern.trim();
        if (p.isEmpty() || "-".equals(p)) {
            return new TextFormat(pattern);
        }
        // The IllegalArgumentException comes from the trial SimpleDateFormat or DecimalFormat
        // built in the DateFormat and NumberFormat constructors.
        try {
            if (isNumberPattern(p)) {
                return new NumberFormat(pattern, p);
            }
            return new DateFormat(pattern, toJavaDatePattern(p));
        } catch (IllegalArgumentException e) {
            // 不合法的格式串按原样输出
            return new TextFormat(pattern);
        }
    }

    /**
     * 只由数字格式字符(0 # , . % ‰ E ; - + 空格)和引号中的文字组成。
     */
    private static boolean isNumberPattern(String p) {
        // A number pattern needs at least one 0 or # outside quotes: "#,##0.00" passes, while
        // "yyyy-MM" fails at y and "%" alone has no digit, so both go to the date branch.
        boolean hasDigit = false;
        boolean quoted = false;
        for (int i = 0; i < p.length(); i++) {
            char c = p.charAt(i);
            if (c == '\'') {
                // A quote toggles literal mode and quoted text is skipped, so a pattern like
                // "0.00' units'" still counts as a number pattern.
                quoted = !quoted;
                continue;
            }
            if (quoted) {
                continue;
            }
            if (c == '0' || c == '#') {
                hasDigit = true;
            } else if (",.%\u2030E;-+ ".indexOf(c) < 0) {
                return false;
            }
        }
        return hasDigit;
    }

    /**
     * Excel 式的日期格式转成 Java 的：没有大写 M 时，前面是时或后面是秒的 m 为分，其余 m 为月；
     * "AM/PM" 为上下午标记。
     */
    static String toJavaDatePattern(String p) {
        // Only the exact spellings "AM/PM" and "am/pm" become the 'a' marker; mixed case such as
        // "Am/Pm" is left as it is.
        String s = p.replace("AM/PM", "a").replace("am/pm", "a");
        // An uppercase M means the pattern is already in Java form, so only the AM/PM change
        // applies; with no m there is nothing to rewrite.
        if (s.indexOf('M') >= 0 || s.indexOf('m') < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c != 'm') {
                sb.append(c);
                i++;
                continue;
            }
            int j = i;
            while (j < s.length() && s.charAt(j) == 'm') {
                j++;
            }
            // A whole run of m is one token. In "yyyy-mm-dd hh:mm:ss" the first run has y before
            // it and d after it, so it becomes MM; the second has h before it, so it stays mm,
            // which gives "yyyy-MM-dd hh:mm:ss".
            char prev = previousLetter(s, i);
            char next = nextLetter(s, j);
            boolean minute = prev == 'h' || prev == 'H' || next == 's';
            for (int k = i; k < j; k++) {
                sb.append(minute ? 'm' : 'M');
            }
            i = j;
        }
        return sb.toString();
    }

    /**
     * Skips separators such as '-', ':' and spaces; 0 means no letter was found and matches
     * neither h nor s.
     */
    private static char previousLetter(String s, int from) {
        for (int k = from - 1; k >= 0; k--) {
            if (Character.isLetter(s.charAt(k))) {
                return s.charAt(k);
            }
        }
        return 0;
    }

    private static char nextLetter(String s, int from) {
        for (int k = from; k < s.length(); k++) {
            if (Character.isLetter(s.charAt(k))) {
                return s.charAt(k);
            }
        }
        return 0;
    }

    /**
     * 把常见写法的日期时间文本解析成日期；解析不了为 null。整段文本都要符合某种写法。
     */
    static Date parseDate(String text) {
        // Patterns are tried in list order and the first one that consumes the whole text wins.
        // For text shaped like "yyyy-MM-dd HH:mm", the two patterns with seconds fail at the
        // missing ':' and the third parses it. Time-only text gets the epoch date, because
        // SimpleDateFormat fills missing date fields from the epoch.
        String t = text.trim();
        if (t.isEmpty()) {
            return null;
        }
        for (String p : DATE_TEXT_PATTERNS) {
            // Creates a new SimpleDateFormat for each attempt, because instances are not
            // thread-safe and this method is reached from shared, cached formats.
            Date d = parse(t, new SimpleDateFormat(p));
            if (d != null) {
                return d;
            }
        }
        return parse(t, new SimpleDateFormat(DATE_TO_STRING_PATTERN, Locale.US));
    }

    private static Date parse(String text, SimpleDateFormat sdf) {
        // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling them
        // into the next year.
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = sdf.parse(text, pos);
        // The index check rejects text with trailing characters the pattern did not consume, such
        // as a date followed by extra letters.
        if (d == null || pos.getIndex() != text.length()) {
            return null;
        }
        return d;
    }

    /**
     * 空格式：原样输出。
     */
    private static final class TextFormat implements IFormat {
        private final String pattern;

        TextFormat(String pattern) {
            this.pattern = pattern;
        }

        @Override
        public String getPattern() {
            return pattern;
        }

        @Override
        public FormatResult format(Variant value) {
            // The result is always marked unformatted, and a null value gives an empty string.
            return new FormatResult(value == null ? "" : value.toString(), false);
        }
    }

    /**
     * 日期时间格式。
     */
    private static final class DateFormat implements IFormat {
        private final String pattern;
        private final String javaPattern;

        DateFormat(String pattern, String javaPattern) {
            this.pattern = pattern;
            this.javaPattern = javaPattern;
            // 格式串不合法时在这里就报出来
            new SimpleDateFormat(javaPattern);
        }

        @Override
        public String getPattern() {
            return pattern;
        }

        @Override
        public FormatResult format(Variant value) {
            if (value == null || value.isNull()) {
                return new FormatResult("", false);
            }
            if (!value.isCanPrint()) {
                return new FormatResult(value.toString(), false);
            }
            Object v = value.getValue();
            Date date = null;
            // Only Date values and strings that parseDate accepts are formatted; numbers and other
            // types fall through to their own text.
            if (v instanceof Date) {
                date = (Date) v;
            } else if (v instanceof String) {
                date = parseDate((String) v);
            }
            if (date == null) {
                return new FormatResult(value.toString(), false);
            }
            // A new SimpleDateFormat per call keeps the shared instance without mutable state; it
            // uses the default locale and time zone.
            return new FormatResult(new SimpleDateFormat(javaPattern).format(date), true);
        }
    }

    /**
     * 数字格式。
     */
    private static final class NumberFormat implements IFormat {
        private final String pattern;
        private final String javaPattern;

        NumberFormat(String pattern, String javaPattern) {
            this.pattern = pattern;
            this.javaPattern = javaPattern;
            // Built only so an invalid pattern throws IllegalArgumentException here and create
            // falls back to TextFormat.
            new DecimalFormat(javaPattern);
        }

        @Override
        public String getPattern() {
            return pattern;
        }

        @Override
        public FormatResult format(Variant value) {
            if (value == null || value.isNull()) {
                return new FormatResult("", false);
            }
            if (!value.isCanPrint()) {
                return new FormatResult(value.toString(), false);
            }
            // Used as an out-parameter: once isNumeric returns true, the converted number is read
            // from this holder.
            Variant number = new Variant();
            if (!value.isNumeric(number)) {
                return new FormatResult(value.toString(), false);
            }
            Object n = number.getValue();
            BigDecimal decimal;
            try {
                // Going through BigDecimal keeps every digit for DecimalFormat; for a Double 0.1
                // the text "0.1" is exact, unlike the double's binary expansion.
                decimal = n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
            } catch (NumberFormatException e) {
                // NaN、无穷大
                return new FormatResult(value.toString(), false);
            }
            // English symbols fix '.' as the decimal point and ',' as the grouping mark whatever
            // the default locale is; with "#,##0.00", 1234.5 prints as "1,234.50".
            DecimalFormat df = new DecimalFormat(javaPattern, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
            df.setParseBigDecimal(true);
            // Rounding is DecimalFormat's default HALF_EVEN, so 2.345 formatted with "0.00" gives
            // "2.34".
            return new FormatResult(df.format(decimal), true);
        }
    }
}
