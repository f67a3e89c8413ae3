/*
 * Evaluates a numeric formula by repeatedly replacing an innermost min, max, sum or avg call with
 * its computed value. It then hands what remains to FormulaEngine.execExcelFormula. Nested calls
 * resolve from the inside out: "max(1,sum(2,3))" becomes "max(1,5)" and then "5".
 */
package kd.bos.print.service.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.formula.FormulaEngine;

/**
 * 校验并计算以集合函数（min、max、sum、avg）开头的数值公式，参数为数字，如 "sum(1,2,3)*2"。
 * 集合函数由内向外逐个算出后代回公式，剩余部分交由公式引擎计算。
 * <ul>
 * <li>参数不是数字时抛出 ClassCastException；</li>
 * <li>集合函数没有参数时抛出消息为 "0" 的异常（即第 0 个参数不存在）；</li>
 * <li>除数为 0 时抛出 ArithmeticException。</li>
 * </ul>
 */
public class NumericalCalValidate {

    /**
     * 不含括号的集合函数调用，如 sum(1,2.5,-3)
     */
    private static final Pattern AGGREGATE = Pattern.compile("(min|max|sum|avg)\\(([^()]*)\\)",
            Pattern.CASE_INSENSITIVE);

    private NumericalCalValidate() {
    }

    /**
     * 计算公式并返回结果文本。
     *
     * @param exp 公式（不含空格）
     * @return 计算结果
     */
    public static String cal2Str(String exp) {
        String rest = exp;
        Matcher matcher = AGGREGATE.matcher(rest);
        // After each substitution the string has changed, so a new matcher scans it again from the
        // start.
        while (matcher.find()) {
            BigDecimal value = aggregate(matcher.group(1).toLowerCase(), matcher.group(2));
            // toPlainString writes the number in digits rather than exponent form before it is
            // spliced back into the text.
            rest = rest.substring(0, matcher.start()) + value.toPlainString() + rest.substring(matcher.end());
            matcher = AGGREGATE.matcher(rest);
        }
        Object result = FormulaEngine.execExcelFormula(rest);
        if (result instanceof BigDecimal) {
            // Trailing zeros are dropped. For example, 2.50 gives "2.5", and 100.0 gives "100"
            // because toPlainString expands 1E+2.
            return ((BigDecimal) result).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(result);
    }

    private static BigDecimal aggregate(String function, String arguments) {
        if (arguments.trim().isEmpty()) {
            // 没有第 0 个参数
            throw new IllegalArgumentException("0");
        }
        // The -1 limit keeps empty items, so "sum(1,)" passes an empty string to toNumber and
        // fails as not a number.
        String[] args = arguments.split(",", -1);
        BigDecimal result = null;
        for (String arg : args) {
            BigDecimal number = toNumber(arg.trim());
            if (result == null) {
                result = number;
            } else if ("min".equals(function)) {
                result = result.min(number);
            } else if ("max".equals(function)) {
                result = result.max(number);
            } else {
                result = result.add(number);
            }
        }
        if ("avg".equals(function)) {
            // The sum is divided by the argument count to 10 decimals, rounding half up. For
            // example, avg(1,2) is substituted as 1.5000000000.
            result = result.divide(BigDecimal.valueOf(args.length), 10, RoundingMode.HALF_UP);
        }
        return result;
    }

    private static BigDecimal toNumber(String arg) {
        try {
            return new BigDecimal(arg);
        } catch (NumberFormatException e) {
            throw new ClassCastException("参数不是数字：" + arg);
        }
    }
}
