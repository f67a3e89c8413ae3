/*
 * Evaluates a formula while parsing it, by recursive descent. execExcelFormula gives the text and
 * variable map to a Parser whose methods nest from lowest to highest precedence: expression reads
 * one comparison, additive reads + - and &, term reads * and /, then unary signs, then primary
 * values, brackets, calls and variables, all moving one shared position. The whole text must be
 * used. For "1+2*3", term gives 6 before additive adds 1, giving 7; "1+2&3" gives "33" because &
 * and + share a level. Only one comparison is read, so "1<2<3" throws on the leftover "<3".
 */
package kd.bos.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Host stand-in: the platform's formula engine, reduced to the Excel-like expressions the print
 * formulas use.
 * <ul>
 * <li>values: numbers (BigDecimal), texts in single or double quotes, TRUE/FALSE, variables taken
 * from the context map (names of letters, digits, '_', '.', '$');</li>
 * <li>operators: + - * / (numbers), &amp; (texts), = == &lt;&gt; != &gt; &lt; &gt;= &lt;=, brackets;</li>
 * <li>functions (any letter case): SUM, AVG, MIN, MAX, COUNT, IF(cond, a[, b]), DAY, MONTH, YEAR,
 * ROUND(x, n), ABS(x).</li>
 * </ul>
 * A text that is not a number where a number is needed throws ClassCastException, a division by
 * zero ArithmeticException, and an expression that cannot be read an IllegalArgumentException
 * whose message starts with "cannot parse".
 */
public final class FormulaEngine {

    private FormulaEngine() {
    }

    public static Object execExcelFormula(String expression) {
        return execExcelFormula(expression, Collections.emptyMap());
    }

    public static Object execExcelFormula(String expression, Map<String, Object> context) {
        if (expression == null || expression.trim().isEmpty()) {
            throw new IllegalArgumentException("cannot parse an empty formula");
        }
        Parser parser = new Parser(expression, context == null ? Collections.emptyMap() : context);
        Object value = parser.expression();
        parser.skipSpaces();
        if (!parser.atEnd()) {
            throw parser.error("unexpected '" + parser.rest() + "'");
        }
        return value;
    }

    private static final class Parser {

        private final String text;
        private final Map<String, Object> context;
        private int pos;

        Parser(String text, Map<String, Object> context) {
            this.text = text;
            this.context = context;
        }

        Object expression() {
            Object left = additive();
            skipSpaces();
            String op = comparison();
            if (op == null) {
                return left;
            }
            Object right = additive();
            return compare(left, op, right);
        }

        private String comparison() {
            for (String op : new String[] {"==", "<>", "!=", ">=", "<=", "=", ">", "<"}) {
                if (text.startsWith(op, pos)) {
                    pos += op.length();
                    return op;
                }
            }
            return null;
        }

        private Object additive() {
            Object value = term();
            while (true) {
                skipSpaces();
                char c = peek();
                if (c == '+' || c == '-') {
                    pos++;
                    Object right = term();
                    value = c == '+' ? number(value).add(number(right)) : number(value).subtract(number(right));
                } else if (c == '&') {
                    pos++;
                    value = text(value) + text(term());
                } else {
                    return value;
                }
            }
        }

        private Object term() {
            Object value = unary();
            while (true) {
                skipSpaces();
                char c = peek();
                if (c == '*') {
                    pos++;
                    value = number(value).multiply(number(unary()));
                } else if (c == '/') {
                    pos++;
                    BigDecimal divisor = number(unary());
                    if (divisor.signum() == 0) {
                        throw new ArithmeticException("Division by zero");
                    }
                    value = number(value).divide(divisor, 10, RoundingMode.HALF_UP);
                } else {
                    return value;
                }
            }
        }

        private Object unary() {
            skipSpaces();
            char c = peek();
            if (c == '-') {
                pos++;
                return number(unary()).negate();
            }
            if (c == '+') {
                pos++;
                return number(unary());
            }
            return primary();
        }

        private Object primary() {
            skipSpaces();
            char c = peek();
            if (c == '(') {
                pos++;
                Object value = expression();
                expect(')');
                return value;
            }
            if (c == '\'' || c == '"') {
                int end = text.indexOf(c, pos + 1);
                if (end < 0) {
                    throw error("unclosed text");
                }
                String value = text.substring(pos + 1, end);
                pos = end + 1;
                return value;
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (!atEnd() && (Character.isDigit(peek()) || peek() == '.')) {
                    pos++;
                }
                try {
                    return new BigDecimal(text.substring(start, pos));
                } catch (NumberFormatException e) {
                    throw error("bad number " + text.substring(start, pos));
                }
            }
            if (isNameChar(c)) {
                int start = pos;
                while (!atEnd() && isNameChar(peek())) {
                    pos++;
                }
                String name = text.substring(start, pos);
                skipSpaces();
                if (peek() == '(') {
                    pos++;
                    return call(name, arguments());
                }
                return variable(name);
            }
            throw error(atEnd() ? "missing value at the end" : "unexpected '" + c + "'");
        }

        private List<Object> arguments() {
            List<Object> args = new ArrayList<>();
            skipSpaces();
            if (peek() == ')') {
                pos++;
                return args;
            }
            while (true) {
                args.add(expression());
                skipSpaces();
                if (peek() == ',') {
                    pos++;
                } else {
                    expect(')');
                    return args;
                }
            }
        }

        private Object variable(String name) {
            if (context.containsKey(name)) {
                Object value = context.get(name);
                return value == null ? BigDecimal.ZERO : value;
            }
            if ("TRUE".equalsIgnoreCase(name)) {
                return Boolean.TRUE;
            }
            if ("FALSE".equalsIgnoreCase(name)) {
                return Boolean.FALSE;
            }
            throw error("unknown variable " + name);
        }

        private Object call(String name, List<Object> args) {
            String fn = name.toUpperCase(Locale.ENGLISH);
            switch (fn) {
                case "SUM":
                case "AVG":
                case "MIN":
                case "MAX": {
                    if (args.isEmpty()) {
                        throw error(fn + " needs at least one argument");
                    }
                    BigDecimal result = null;
                    for (Object arg : args) {
                        BigDecimal n = number(arg);
                        if (result == null) {
                            result = n;
                        } else if ("MIN".equals(fn)) {
                            result = result.min(n);
                        } else if ("MAX".equals(fn)) {
                            result = result.max(n);
                        } else {
                            result = result.add(n);
                        }
                    }
                    return "AVG".equals(fn) ? result.divide(BigDecimal.valueOf(args.size()), 10, RoundingMode.HALF_UP)
                            : result;
                }
                case "COUNT": {
                    int count = 0;
                    for (Object arg : args) {
                        if (arg != null && !"".equals(arg)) {
                            count++;
                        }
                    }
                    return BigDecimal.valueOf(count);
                }
                case "IF":
                    if (args.size() < 2 || args.size() > 3) {
                        throw error("IF takes 2 or 3 arguments");
                    }
                    return truth(args.get(0)) ? args.get(1) : args.size() == 3 ? args.get(2) : Boolean.FALSE;
                case "DAY":
                case "MONTH":
                case "YEAR": {
                    if (args.size() != 1) {
                        throw error(fn + " takes one argument");
                    }
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date(args.get(0)));
                    int part = "DAY".equals(fn) ? calendar.get(Calendar.DAY_OF_MONTH)
                            : "MONTH".equals(fn) ? calendar.get(Calendar.MONTH) + 1 : calendar.get(Calendar.YEAR);
                    return BigDecimal.valueOf(part);
                }
                case "ROUND":
                    if (args.size() != 2) {
                        throw error("ROUND takes two arguments");
                    }
                    return number(args.get(0)).setScale(number(args.get(1)).intValue(), RoundingMode.HALF_UP);
                case "ABS":
                    if (args.size() != 1) {
                        throw error("ABS takes one argument");
                    }
                    return number(args.get(0)).abs();
                default:
                    throw error("unknown function " + name);
            }
        }

        private static Object compare(Object left, String op, Object right) {
            int c;
            if (isNumeric(left) && isNumeric(right)) {
                c = number(left).compareTo(number(right));
            } else if (left instanceof Date && right instanceof Date) {
                c = ((Date) left).compareTo((Date) right);
            } else {
                c = text(left).compareTo(text(right));
            }
            switch (op) {
                case "=":
                case "==":
                    return c == 0;
                case "<>":
                case "!=":
                    return c != 0;
                case ">":
                    return c > 0;
                case "<":
                    return c < 0;
                case ">=":
                    return c >= 0;
                default:
                    return c <= 0;
            }
        }

        private static boolean isNumeric(Object value) {
            if (value instanceof Number) {
                return true;
            }
            if (value instanceof String) {
                try {
                    new BigDecimal(((String) value).trim());
                    return true;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return false;
        }

        private static BigDecimal number(Object value) {
            if (value == null) {
                return BigDecimal.ZERO;
            }
            if (value instanceof BigDecimal) {
                return (BigDecimal) value;
            }
            if (value instanceof Number) {
                return new BigDecimal(value.toString());
            }
            if (value instanceof Boolean) {
                return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            if (value instanceof String) {
                String s = ((String) value).trim();
                if (s.isEmpty()) {
                    return BigDecimal.ZERO;
                }
                try {
                    return new BigDecimal(s);
                } catch (NumberFormatException e) {
                    throw new ClassCastException("the text '" + s + "' is not a number");
                }
            }
            throw new ClassCastException(value.getClass().getName() + " is not a number");
        }

        private static String text(Object value) {
            if (value == null) {
                return "";
            }
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            return value.toString();
        }

        private static boolean truth(Object value) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (isNumeric(value)) {
                return number(value).signum() != 0;
            }
            return value != null && "TRUE".equalsIgnoreCase(value.toString().trim());
        }

        private static Date date(Object value) {
            if (value instanceof Date) {
                return (Date) value;
            }
            String s = value == null ? "" : value.toString().trim();
            for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd"}) {
                try {
                    SimpleDateFormat format = new SimpleDateFormat(pattern);
                    format.setLenient(false);
                    return format.parse(s);
                } catch (ParseException e) {
                    // next pattern
                }
            }
            throw new ClassCastException("the text '" + s + "' is not a date");
        }

        private static boolean isNameChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$';
        }

        private void expect(char c) {
            skipSpaces();
            if (peek() != c) {
                throw error("missing '" + c + "'");
            }
            pos++;
        }

        void skipSpaces() {
            while (!atEnd() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
        }

        boolean atEnd() {
            return pos >= text.length();
        }

        private char peek() {
            return atEnd() ? '\0' : text.charAt(pos);
        }

        String rest() {
            return text.substring(pos);
        }

        IllegalArgumentException error(String what) {
            return new IllegalArgumentException("cannot parse formula \"" + text + "\" at " + pos + ": " + what);
        }
    }
}
