/*
 * Turns a print-template formula, given as a list of literal text pieces and field maps (with keys
 * such as value, textFormat, bindField and dataSource), into display text, and checks such
 * formulas for syntax errors. parseExp encodes each field map as an indexed placeholder.
 * replaceQuotesInParentheses then swaps placeholders for quoted literals or variable names whose
 * values go into ctx, and parseNewExp splits the result at double quotes and hands formula
 * segments to FormulaEngine with ctx. validateExp takes the same path through the ForValidate
 * variants, which write sample values inline instead of variables, and turns failures into
 * KDBizException messages. ctx is filled during substitution and read during evaluation, and
 * nothing in this class ever clears it.
 */
package kd.bos.print.service.formula;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.bos.print.core.data.field.DateTimeField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;

/**
 * 解析表达式
 */
public class FormulaParseValue {

    /**
     * Prefix of the context variable names made for numeric fields outside brackets; parseNewExp
     * also searches each segment for it after the engine step, to resolve such names itself.
     */
    private static final String FORMULA_SPECIAL = "FormulaSpecial_";
    private static final Log log = LogFactory.getLog(FormulaParseValue.class);
    private static final String LEFT_BRACKET = "(";
    private static final String RIGHT_BRACKET = ")";
    /**
     * Variable values for FormulaEngine, keyed by the names the replace methods write into the
     * expression; filled by replaceValueNotInBracket and replaceValueInBracket and read by
     * parseNewExp, and shared by every call on this instance.
     */
    private Map<String, Object> ctx = new HashMap<>();

    /**
     * 解析表达式为字符串，计算公式前最开始
     *
     * @param expression 表达式
     * @return 字符串
     */
    public String parseExp(List<Object> expression) {
        // Field maps are kept in order of appearance; the index written into each placeholder is
        // the position here, which later code parses back with Integer.parseInt.
        List<Object> fieldList = new ArrayList<>();
        StringBuilder s = new StringBuilder();
        for (Object object : expression) {
            if (object instanceof Map) {
                fieldList.add(object);
                s.append("\u20AB").append("\u03A7").append(fieldList.size() - 1).append("\u20AB");
            } else {
                // Non-map items are appended through their toString form, so operators, function
                // names and quoted text pass straight through.
                s.append(object);
            }
        }
        // Substitution must run before parseNewExp because it is what fills ctx, which the engine
        // reads.
        String str = replaceQuotesInParentheses(s.toString(), fieldList);
        return parseNewExp(str);
    }

    /**
     * 将表达式中的字段占位符替换为字段值或上下文变量，并将字段值放入上下文
     *
     * @param s           字符串
     * @param fieldList   字段列表
     * @return string
     */
    private String replaceQuotesInParentheses(String s, List<Object> fieldList) {
        // Works in three passes over the encoded string. The first gathers the text of each
        // if(...) call, the second reduces list-valued fields sitting directly inside an if call
        // to their first element, and the third rebuilds the string bracket group by bracket
        // group, replacing placeholders through replaceValueNotInBracket and
        // replaceValueInBracket.
        char[] c = s.toCharArray();
        int n = c.length;
        StringBuilder sbInIfFunction = new StringBuilder();
        //收集 if 函数内的表达式片段
        String rgex = "if(.*?)\\)";
        // The lazy pattern stops at the first ')' after "if", so for if(sum(a),1,2) the match is
        // only if(sum(a); the bracket counts below find one bracket still open and extend the
        // fragment.
        Pattern p = Pattern.compile(rgex);
        Matcher mat = p.matcher(s);
        while (mat.find()) {
            String matStr = mat.group();
            //处理if里面包含if(*)的情况
            sbInIfFunction.append(matStr);
            Matcher matLeftBracket = Pattern.compile("\\(").matcher(matStr);
            int matLeftBracketCount = 0;
            while (matLeftBracket.find()) {
                matLeftBracketCount++;
            }
            Matcher matrightBracket = Pattern.compile("\\)").matcher(matStr);
            int matrightBracketCount = 0;
            while (matrightBracket.find()) {
                matrightBracketCount++;
            }
            // count is the number of brackets the match leaves open; the loop copies following
            // characters until they are all closed, counting any new '(' on the way. Example: for
            // if(sum(a) count is 2 - 1 = 1, the loop copies ,1,2) and stops at that ')' as count
            // reaches 0.
            int count = matLeftBracketCount - matrightBracketCount;
            if (count > 0) {
                for (int i = mat.end(); i < n; i++) {
                    if (c[i] != ')') {
                        sbInIfFunction.append(c[i]);
                        if (c[i] == '(') {
                            count++;
                        }
                    } else {
                        count--;
                        sbInIfFunction.append(")");
                        if (count <= 0) {
                            break;
                        }
                    }
                }
            }
        }

        //位于 if(...) 中的字段，值为集合时只取第一个元素
        String[] strInIfFunctionArr = sbInIfFunction.toString().split("\u20AB");
        for (int k = 0; k < strInIfFunctionArr.length; k++) {
            String strInIfFunction = strInIfFunctionArr[k];
            int count = 0;
            int index = -1;
            // For a placeholder at k, scan forward to the first segment holding ')', counting each
            // '(' met before it; index records where that ')' sits and ends the forward scan.
            if (strInIfFunction.contains("\u03A7")) {
                out:
                for (int j = k + 1; j < strInIfFunctionArr.length; j++) {
                    String strInIfFunction1 = strInIfFunctionArr[j];
                    if (strInIfFunction1.contains(")")) {
                        char[] strInIfFunction1CharArr = strInIfFunction1.toCharArray();
                        for (int l = 0; l < strInIfFunction1CharArr.length; l++) {
                            if (strInIfFunction1CharArr[l] == ')') {
                                index = l;
                                break;
                            }
                            if (strInIfFunction1CharArr[l] == '(') {
                                count++;
                            }
                        }
                    } else {
                        Matcher m = Pattern.compile("\\(", Pattern.CASE_INSENSITIVE).matcher(strInIfFunction1);
                        while (m.find()) {
                            count++;
                        }
                    }
                    // Walk the segments left of the field from nearest to farthest, each right to
                    // left: each ')' raises count, each '(' lowers it, and a '(' met while count
                    // is 0 is taken as the bracket holding the field. The two letters just before
                    // it, skipping non-letters, are compared with "if". Example: for "if(" + field
                    // + ">1,2,3)" the forward scan counts no '(', and the '(' ending "if(" is met
                    // at count 0 with "if" before it.
                    if (index != -1) {
                        //判断 ctl0、ctl1、ctl8等字段左侧是否为if()中包含的,找到离字段最近的左括号
                        for (int l = k - 1; l >= 0; l--) {
                            String strInIfFunction2 = strInIfFunctionArr[l];
                            char[] strInIfFunction2CharArr = strInIfFunction2.toCharArray();
                            if (strInIfFunction2.contains("(")) {
                                for (int m = strInIfFunction2CharArr.length - 1; m >= 0; m--) {
                                    if (strInIfFunction2CharArr[m] == ')') {
                                        count++;
                                    } else if (strInIfFunction2CharArr[m] == '(') {
                                        if (count == 0) {
                                            StringBuilder sb = new StringBuilder();
                                            for (int m1 = m - 1; m1 >= 0; m1--) {
                                                if (Character.isLetter(strInIfFunction2CharArr[m1])) {
                                                    sb.insert(0, strInIfFunction2CharArr[m1]);
                                                    if (sb.length() == 2) {
                                                        break;
                                                    }
                                                }
                                            }
                                            if ("if".equals(sb.toString())) {
                                                // The segment is the marker plus the index, so
                                                // substring(1) is the field's position in fieldList.
                                                int pos = Integer.parseInt(strInIfFunction.substring(1));
                                                Map field = (Map) fieldList.get(pos);
                                                Object value = field.get("value");
                                                // A non-empty list is replaced by its first element
                                                // inside the map itself, which is the same object
                                                // the caller passed in expression; an empty list is
                                                // left unchanged.
                                                if (value instanceof List) {
                                                    if (!((List) value).isEmpty()) {
                                                        field.put("value", ((List) value).get(0));
                                                        fieldList.set(pos, field);
                                                    }
                                                }
                                            }
                                        }
                                        count--;
                                    }
                                }
                            }
                        }
                        // Only the first segment to the right that holds ')' is examined, whether
                        // or not an if was found.
                        break out;
                    }
                }
            }
        }

        // Third pass: text outside brackets collects in sb, and the queue serves only as a depth
        // counter, one entry per unclosed '('.
        StringBuilder sb = new StringBuilder();
        Queue<String> leftBracket = new LinkedList<>();
        for (int i = 0; i < n; i++) {
            // On a top-level '(' the text so far, including this bracket, is converted as
            // outside-bracket text, then the characters up to the matching ')' are gathered and
            // converted as bracket contents and appended. Example: a+sum(b,c)+d converts a+sum(
            // with replaceValueNotInBracket, b,c) with replaceValueInBracket, and leaves +d for
            // the final pass.
            if (c[i] == '(') {
                leftBracket.add(LEFT_BRACKET);   //入队
                sb.append(LEFT_BRACKET);
                //处理括号之前部分中的字段值
                StringBuilder newSb = replaceValueNotInBracket(sb.toString(), fieldList, new StringBuilder());
                StringBuilder stringbuilder = new StringBuilder();
                while (!leftBracket.isEmpty()) {
                    i++;
                    // With unbalanced brackets the inner loop stops at the end of the input, and
                    // what was gathered is still converted.
                    if (i >= c.length) {
                        break;
                    }
                    if (c[i] != ')') {
                        if (c[i] == '(') {
                            leftBracket.add(LEFT_BRACKET);   //入队
                        }
                        stringbuilder.append(c[i]);
                    } else {
                        stringbuilder.append(RIGHT_BRACKET);
                        leftBracket.poll();  //出队
                    }
                }
                sb = replaceValueInBracket(stringbuilder.toString(), fieldList, newSb);
            } else {
                // Text outside any bracket group stays raw here; it is converted when the next '('
                // is met or by the pass after the loop, and by then earlier groups hold no
                // placeholders.
                sb.append(c[i]);
            }
        }
        //再次处理最外层没有括号的情况
        sb = replaceValueNotInBracket(sb.toString(), fieldList, new StringBuilder());
        return sb.toString();
    }

    /**
     * 处理字段值不在括号内的
     *
     * @param s         表达式
     * @param fieldList 字段
     * @param sb        语句
     */
    private StringBuilder replaceValueNotInBracket(String s, List<Object> fieldList, StringBuilder sb) {
        // Segments without the marker are copied unchanged; each placeholder segment is replaced
        // by a form chosen from the field's dataSource and textFormat.
        String[] sbSplit = s.split("\u20AB");
        for (String str : sbSplit) {

            if (str.contains("\u03A7")) {
                Map field = (Map) fieldList.get(Integer.parseInt(str.substring(1)));
                String tf = (String) field.get("textFormat");
                String bf = (String) field.get("bindField");
                String ds = (String) field.get("dataSource");
                // Fields from this data source are written as quoted text whatever their
                // textFormat, so parseNewExp outputs them literally.
                if (StringUtil.equals(ds, "$DsKey=[System]")) {
                    sb.append("\"").append(field.get("value")).append("\"");
                } else if ("Number".equals(tf) || "Amount".equals(tf)) {
                    // 集合只取第一条数据
                    if (field.get("value") instanceof List) {
                        List v = (List) field.get("value");
                        if (!v.isEmpty()) {
                            if (!(v.get(0) instanceof NullField)) {
                                // The variable name is FORMULA_SPECIAL + bindField + index, e.g.
                                // bindField amt at index 2 gives FormulaSpecial_amt2, with its
                                // number stored in ctx. Only the first list element is used; a
                                // NullField first element writes a literal 0 and an empty list
                                // writes nothing.
                                ctx.put(FORMULA_SPECIAL + bf + str.substring(1), toBigDecimal(v.get(0)));
                                sb.append(FORMULA_SPECIAL).append(bf).append(str.substring(1));
                            } else {
                                sb.append(0);
                            }
                        }
                    } else {
                        if (!(field.get("value") instanceof NullField)) {
                            ctx.put(FORMULA_SPECIAL + bf + str.substring(1), toBigDecimal(field.get("value")));
                            sb.append(FORMULA_SPECIAL).append(bf).append(str.substring(1));
                        } else {
                            sb.append(0);
                        }
                    }
                } else if ("Date".equals(tf)) {
                    // Dates are written as quoted text: the first list element, an empty quoted
                    // string for an empty list, or the scalar value as it is.
                    Object value = field.get("value");
                    if (value instanceof List) {
                        List v = (List) field.get("value");
                        if (!v.isEmpty()) {
                            value = v.get(0);
                        } else {
                            value = "";
                        }
                    }
                    sb.append("\"").append(value).append("\"");
                } else {
                    // Other formats become quoted text; an empty list or a NullField value writes
                    // nothing, so the placeholder simply disappears.
                    if (field.get("value") instanceof List) {
                        List v = (List) field.get("value");
                        if (!v.isEmpty()) {
                            sb.append("\"").append(v.get(0).toString()).append("\"");
                        }
                    } else if (!(field.get("value") instanceof NullField)) {
                        sb.append("\"").append(field.get("value")).append("\"");
                    }
                }
            } else {
                sb.append(str);
            }
        }
        return sb;
    }

    /**
     * 处理字段值在括号()中的公式值
     *
     * @param s         表达式
     * @param fieldList 字段列表
     * @param newSb     语句
     */
    private StringBuilder replaceValueInBracket(String s, List<Object> fieldList, StringBuilder newSb) {
        //双引号替换为单引号后按占位符拆分
        String[] stringSplit = s.replace("\"", "'").split("\u20AB");
        // Double quotes in the bracket were turned into single quotes, so getExpStrings later
        // finds no double quote inside this group and keeps the whole call in one segment, and the
        // engine receives text literals in single quotes.
        for (String str : stringSplit) {
            if (str.contains("\u03A7")) {
                Map field = (Map) fieldList.get(Integer.parseInt(str.substring(1)));
                String tf = (String) field.get("textFormat");
                String bf = (String) field.get("bindField");
                Object value = field.get("value");
                if ("Number".equals(tf) || "Amount".equals(tf)) {
                    // Each list element gets its own variable bf + index + "_" + j, joined by
                    // commas, so a list spreads into separate arguments. Example: bindField qty at
                    // index 0 with three values writes qty0_0,qty0_1,qty0_2 and stores three
                    // BigDecimals; NullField elements are stored as zero, and an empty list writes
                    // 0.
                    if (value instanceof List) {
                        List v = (List) (value);
                        if (v.isEmpty()) {
                            newSb.append(0);
                        } else {
                            for (int j = 0; j < v.size(); j++) {
                                if (!(v.get(j) instanceof NullField)) {//集合里有可能有NullField
                                    ctx.put(bf + str.substring(1) + "_" + j, toBigDecimal(v.get(j)));
                                } else {
                                    ctx.put(bf + str.substring(1) + "_" + j, BigDecimal.ZERO);
                                }
                                newSb.append(bf).append(str.substring(1)).append("_").append(j);
                                if (j < v.size() - 1) {
                                    newSb.append(",");
                                }
                            }
                        }
                    } else {
                        // A scalar becomes variable bf + index with no suffix. If toBigDecimal
                        // throws, e.g. on non-numeric text, the error is logged and nothing is
                        // written for the field; null and NullField write 0.
                        if (value != null && !(value instanceof NullField)) {
                            try {
                                ctx.put(bf + str.substring(1), toBigDecimal(value));
                                newSb.append(bf).append(str.substring(1));
                            } catch (Exception e) {
                                log.error("数据转换异常:" + value.toString());
                            }
                        } else {
                            newSb.append(0);
                        }
                    }
                } else if ("Date".equals(tf)) {
                    // Date list elements become variables holding a java.util.Date from toDate, or
                    // null for elements that are not a DateTimeField with a timestamp; a scalar
                    // date is written as a single-quoted literal.
                    if (value instanceof List) {
                        List v = (List) (value);
                        for (int j = 0; j < v.size(); j++) {
                            ctx.put(bf + str.substring(1) + "_" + j, toDate(v.get(j)));
                            newSb.append(bf).append(str.substring(1)).append("_").append(j);
                            if (j < v.size() - 1) {
                                newSb.append(",");
                            }
                        }
                    } else {
                        newSb.append("'").append(value).append("'");
                    }
                } else {
                    // Other list elements go into ctx unconverted under the same _j names; any
                    // scalar, NullField and null included, is written through String.valueOf
                    // inside single quotes.
                    if (value instanceof List) {
                        List v = (List) (value);
                        for (int j = 0; j < v.size(); j++) {
                            ctx.put(bf + str.substring(1) + "_" + j, v.get(j));
                            newSb.append(bf).append(str.substring(1)).append("_").append(j);
                            if (j < v.size() - 1) {
                                newSb.append(",");
                            }
                        }
                    } else {
                        newSb.append("'").append(value).append("'");
                    }
                }
            } else {
                newSb.append(str);
            }
        }
        return newSb;
    }

    /**
     * Gives a Date with the same millisecond time as the field's timestamp; any other input, or a
     * field whose timestamp is null, gives null.
     */
    private Date toDate(Object dateTimeField) {
        Date date = null;
        if (dateTimeField instanceof DateTimeField) {
            Timestamp timestamp = ((DateTimeField) dateTimeField).getValue();
            if (timestamp != null) {
                date = new Date(timestamp.getTime());
            }
        }
        return date;
    }

    /**
     * Field wrappers are unwrapped first. Strings are trimmed and parsed, so " 12.50 " gives
     * 12.50, while non-numeric text throws NumberFormatException. Integer, Long and BigInteger
     * convert exactly; other Number types go through double, so 0.1f becomes 0.10000000149011612.
     * Anything else, null included, gives zero.
     */
    private BigDecimal toBigDecimal(Object value) {
        // 字段类型先取其值
        if (value instanceof Field) {
            value = ((Field) value).getValue();
        }
        BigDecimal ret = BigDecimal.ZERO;
        if (value instanceof BigDecimal) {
            ret = (BigDecimal) value;
        } else if (value instanceof String) {
            ret = new BigDecimal(((String) value).trim());
        } else if (value instanceof Integer) {
            ret = new BigDecimal((Integer) value);
        } else if (value instanceof BigInteger) {
            ret = new BigDecimal((BigInteger) value);
        } else if (value instanceof Long) {
            ret = new BigDecimal((Long) value);
        } else if (value instanceof Number) {
            ret = BigDecimal.valueOf(((Number) value).doubleValue());
        }
        return ret;
    }

    private String parseNewExp(String newExp) {
        // Segments are either unquoted formula text or double-quoted literals, as produced by
        // getExpStrings.
        List<String> expList = getExpStrings(newExp);

        StringBuilder newStr = new StringBuilder();
        for (String str : expList) {
            str = str.trim();
            //双引号包裹的文本去掉引号后直接输出
            if (str.length() > 1 && str.startsWith("\"") && str.endsWith("\"")) {
                str = str.substring(1, str.length() - 1);
                newStr.append(str);
            } else {
                // A segment goes to the engine when it starts with one of the listed function
                // names (case-sensitive), contains an operator character without being only that
                // character, or is exactly a ctx key; plain text matches none of these and is kept
                // as it is.
                try {
                    //函数或运算表达式交由公式引擎计算
                    if (str.startsWith("min") || str.startsWith("max") || str.startsWith("count") || str.startsWith("sum") || str.startsWith("avg")
                            || str.startsWith("if") || str.startsWith("DAY") || str.startsWith("MONTH") || str.startsWith("YEAR")
                            || str.contains("+") && !str.equals("+") || str.contains("-") && !str.equals("-")
                            || str.contains("*") && !str.equals("*") || str.contains("/") && !str.equals("/")
                            || str.contains(">") && !str.equals(">") || str.contains("<") && !str.equals("<")
                            || str.contains("=") && !str.equals("=") || this.ctx.containsKey(str)) {
                        // The engine resolves the variable names written during substitution from
                        // ctx.
                        Object value = FormulaEngine.execExcelFormula(str, this.ctx);
                        //引擎解析小数位数问题
                        if (value instanceof BigDecimal) {
                            // stripTrailingZeros with toPlainString prints 2.50 as 2.5 and 100.00
                            // as 100 rather than 1E+2.
                            str = ((BigDecimal) value).stripTrailingZeros().toPlainString();
                        } else {
                            str = value.toString();
                        }

                    }
                } catch (Exception e) {
                    // Any exception from evaluation or from turning the result into text empties
                    // the segment and is logged at info level only, so output continues without
                    // it.
                    str = "";
                    log.info("引擎进行计算有特殊情况：" + e.toString());
                }
                //仍含特殊变量名时，按变量名逐个从上下文取值
                if (str.contains(FORMULA_SPECIAL)) {
                    // A segment can still hold FORMULA_SPECIAL, e.g. two variables separated only
                    // by a space, which passes none of the tests above. Each part after splitting
                    // on the prefix is looked up as a trimmed whole name, and only matches are
                    // output. Example: FormulaSpecial_a1 FormulaSpecial_b2 outputs both values
                    // back to back and drops the space.
                    String[] sArr = str.split(FORMULA_SPECIAL);
                    for (String s : sArr) {
                        String ns = FORMULA_SPECIAL + s;
                        if (this.ctx.containsKey(ns.trim())) {
                            Object value = this.ctx.get(ns.trim());
                            if (value instanceof BigDecimal) {
                                newStr.append(((BigDecimal) value).stripTrailingZeros().toPlainString());
                            } else {
                                newStr.append(value);
                            }
                        }
                    }
                } else {
                    newStr.append(str);
                }
            }
        }
        return newStr.toString();
    }

    /**
     * 校验表达式是否存在问题
     *
     * @param expression 表达式
     * @return 字符串
     */
    public String validateExp(List<Object> expression) {

        // Placeholders are encoded exactly as in parseExp, so the shared splitting logic applies.
        List<Object> fieldList = new ArrayList<>();
        StringBuilder s = new StringBuilder();
        for (Object object : expression) {
            if (object instanceof Map) {
                // Before encoding, the value in the caller's map is overwritten with a sample for
                // its format: "123" for Number and Amount, a fixed date string for Date, "text"
                // otherwise. The check therefore runs on fixed values rather than the field's
                // data.
                String tf = (String) ((Map) object).get("textFormat");
                if ("Number".equals(tf) || "Amount".equals(tf)) {
                    ((Map) object).put("value", "123");
                } else if ("Date".equals(tf)) {
                    ((Map) object).put("value", "2018-08-08");
                } else {
                    ((Map) object).put("value", "text");
                }
                fieldList.add(object);
                s.append("\u20AB").append("\u03A7").append(fieldList.size() - 1).append("\u20AB");
            } else {
                s.append(object);
            }
        }
        // The ForValidate variants write those samples straight into the text, which is why the
        // engine call below passes no context.
        String exp = replaceQuotesInParenthesesForValidate(s.toString(), fieldList);
        List<String> expList = getExpStrings(exp);

        // Blank segments are skipped; "" is returned when no segment raises an exception, and each
        // failure surfaces as a KDBizException.
        for (String ss : expList) {
            if (StringUtils.isNotBlank(ss)) {
                ss = ss.trim();
                try {
                    // A quoted segment must be longer than one char and end with a quote;
                    // getExpStrings leaves an unclosed quote as a trailing segment starting with
                    // '"', which is rejected here.
                    if (ss.startsWith("\"")) {
                        if (ss.length() <= 1 || !ss.endsWith("\"")) {
                            throw new KDBizException("\"无匹配符");
                        }
                    } else if ((ss.startsWith("min(") || ss.startsWith("max(") || ss.startsWith("sum(") || ss.startsWith("avg("))
                            && !ss.startsWith("DAY(") && !ss.startsWith("MONTH(") && !ss.startsWith("YEAR(")
                            && !ss.startsWith("if(") && !ss.startsWith("count(")) {
                        // Segments starting with min(, max(, sum( or avg( are checked by
                        // NumericalCalValidate.cal2Str, with all spaces removed, instead of by the
                        // engine.
                        ss = ss.replace(" ", "");//去除空格，防止后面转数字出错
                        NumericalCalValidate.cal2Str(ss);
                    } else if (ss.contains("min") || ss.contains("max") || ss.contains("count") || ss.contains("sum") || ss.contains("avg")
                            || ss.contains("if") || ss.contains("DAY") || ss.contains("MONTH") || ss.contains("YEAR")
                            || ss.contains("+") && !ss.equals("+") || ss.contains("-") && !ss.equals("-")
                            || ss.contains("*") && !ss.equals("*") || ss.contains("/") && !ss.equals("/")) {
                        // Other segments that contain a function name or an arithmetic operator
                        // anywhere are run through the engine with no context; a null result is
                        // reported with the syntax checklist message.
                        Object formulaValue = FormulaEngine.execExcelFormula(ss);
                        if (formulaValue == null) {
                            throw new KDBizException(
                                    ResManager.loadKDString("请检查核对函数语法后重新输入：" + " 1.符号是否为英文输入状态下输入；"
                                            + "2.手动输入文本时，是否使用英文双引号标识 (如 " + "\"" + "输入的文字" + "\"" + ")；"
                                            + "3.函数中是否存在多余的逗号，(如 函数(1,))；4.函数是否缺少参数或参数类型不匹配；"
                                            + "5.是否存在并行函数，如函数(1)函数(1)。", "FormulaParseValue_0", "bos-print-service", new Object[0]));
                        }

                    }
                } catch (ClassCastException e) {
                    //集合函数参数类型不对时给出提示
                    throw new KDBizException(ResManager.loadKDString("集合函数参数类型不对，请检查函数语法后重新输入", "FormulaParseValue_1", "bos-print-service", new Object[0]));
                } catch (ArithmeticException e) {
                    // An ArithmeticException is passed on with its toString text as the message.
                    throw new KDBizException(e.toString());
                } catch (Exception e) {
                    // Other exceptions are sorted by message: one containing "parse" gives the
                    // syntax checklist, exactly "0" gives the empty-argument message, and anything
                    // else is rethrown with its own message.
                    String msg = e.getMessage();
                    if (msg.contains("parse")) {
                        throw new KDBizException(
                                ResManager.loadKDString("请检查核对函数语法后重新输入：" + " 1.符号是否为英文输入状态下输入；"
                                        + "2.手动输入文本时，是否使用英文双引号标识 (如 " + "\"" + "输入的文字" + "\"" + ")；"
                                        + "3.函数中是否存在多余的逗号，(如 函数(1,))；4.函数是否缺少参数或参数类型不匹配；"
                                        + "5.是否存在并行函数，如函数(1)函数(1)。", "FormulaParseValue_0", "bos-print-service", new Object[0]));
                    } else if ("0".equals(msg)) {
                        throw new KDBizException(ResManager.loadKDString("集合函数参数不能为空，至少输入一个参数", "FormulaParseValue_2", "bos-print-service", new Object[0]));
                    } else {
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
        return "";
    }

    /**
     * 表达式的字符串分割成集合，对纯字符与表达式进行区分操作
     *
     * @param exp 表达式
     * @return 集合
     */
    private List<String> getExpStrings(String exp) {
        // Splits at double quotes, so each quoted literal, quotes included, is one segment and the
        // text between literals forms the others. Example: 1+"ab"+2 gives 1+, "ab" and +2.
        List<String> expList = new ArrayList<>();
        StringBuilder builder = new StringBuilder();

        for (char c : exp.toCharArray()) {
            //按双引号切分，引号内的文本单独成段
            if (c == '"') {
                // A quote opens a literal when builder is empty or holds unquoted text, which is
                // emitted first; when builder started with a quote it closes the literal. Two
                // adjacent quotes give an empty literal segment.
                if (builder.length() == 0) {
                    builder.append(c);
                } else {
                    if (builder.charAt(0) == '"') {
                        builder.append(c);
                        expList.add(builder.toString());
                        builder.setLength(0);
                    } else {
                        expList.add(builder.toString());
                        builder.setLength(0);
                        builder.append(c);
                    }
                }
            } else {
                builder.append(c);
            }
        }

        // Text left at the end, including an unclosed literal, becomes the last segment.
        if (builder.length() > 0) {
            expList.add(builder.toString());
        }
        return expList;
    }

    /**
     * 【校验专用】将表达式中的字段占位符替换为校验用的字段值
     *
     * @param s         字符串
     * @param fieldList 字段列表
     * @return string
     */
    private String replaceQuotesInParenthesesForValidate(String s, List<Object> fieldList) {
        // Runs the same three passes as replaceQuotesInParentheses, but calls the ForValidate
        // replace methods and, in the if pass, reduces only Number and Amount lists.
        char[] c = s.toCharArray();
        int n = c.length;

        StringBuilder sbInIfFunction = new StringBuilder();
        //收集 if 函数内的表达式片段
        String rgex = "if(.*?)\\)";
        Pattern p = Pattern.compile(rgex);
        Matcher mat = p.matcher(s);
        while (mat.find()) {
            String matStr = mat.group();
            //处理if里面包含if(*)的情况
            sbInIfFunction.append(matStr);
            Matcher matLeftBracket = Pattern.compile("\\(").matcher(matStr);
            int matLeftBracketCount = 0;
            while (matLeftBracket.find()) {
                matLeftBracketCount++;
            }
            Matcher matrightBracket = Pattern.compile("\\)").matcher(matStr);
            int matrightBracketCount = 0;
            while (matrightBracket.find()) {
                matrightBracketCount++;
            }
            int count = matLeftBracketCount - matrightBracketCount;
            if (count > 0) {
                for (int i = mat.end(); i < n; i++) {
                    if (c[i] != ')') {
                        sbInIfFunction.append(c[i]);
                        if (c[i] == '(') {
                            count++;
                        }
                    } else {
                        count--;
                        sbInIfFunction.append(")");
                        if (count <= 0) {
                            break;
                        }
                    }
                }
            }
        }

        //位于 if(...) 中的数字字段，值为集合时只取第一个元素
        String[] strInIfFunctionArr = sbInIfFunction.toString().split("\u20AB");
        for (int k = 0; k < strInIfFunctionArr.length; k++) {
            String strInIfFunction = strInIfFunctionArr[k];
            int count = 0;
            int index = -1;
            if (strInIfFunction.contains("\u03A7")) {
                out:
                for (int j = k + 1; j < strInIfFunctionArr.length; j++) {
                    String strInIfFunction1 = strInIfFunctionArr[j];
                    if (strInIfFunction1.contains(")")) {
                        char[] strInIfFunction1CharArr = strInIfFunction1.toCharArray();
                        for (int l = 0; l < strInIfFunction1CharArr.length; l++) {
                            if (strInIfFunction1CharArr[l] == ')') {
                                index = l;
                                break;
                            }
                            if (strInIfFunction1CharArr[l] == '(') {
                                count++;
                            }
                        }
                    } else {
                        Matcher m = Pattern.compile("\\(", Pattern.CASE_INSENSITIVE).matcher(strInIfFunction1);
                        while (m.find()) {
                            count++;
                        }
                    }
                    if (index != -1) {
                        //判断 ctl0、ctl1、ctl8等字段左侧是否为if()中包含的,找到离字段最近的左括号
                        for (int l = k - 1; l >= 0; l--) {
                            String strInIfFunction2 = strInIfFunctionArr[l];
                            char[] strInIfFunction2CharArr = strInIfFunction2.toCharArray();
                            if (strInIfFunction2.contains("(")) {
                                for (int m = strInIfFunction2CharArr.length - 1; m >= 0; m--) {
                                    if (strInIfFunction2CharArr[m] == ')') {
                                        count++;
                                    } else if (strInIfFunction2CharArr[m] == '(') {
                                        if (count == 0) {
                                            StringBuilder sb = new StringBuilder();
                                            for (int m1 = m - 1; m1 >= 0; m1--) {
                                                // The same two-letter scan as the parse variant,
                                                // written with continue: non-letters are skipped,
                                                // and once two letters are read the inner loop ends
                                                // whether or not they spell if.
                                                if (!Character.isLetter(strInIfFunction2CharArr[m1])) {
                                                    continue;
                                                }
                                                sb.insert(0, strInIfFunction2CharArr[m1]);
                                                if (sb.length() != 2) {
                                                    continue;
                                                }
                                                if ("if".equals(sb.toString())) {
                                                    int pos = Integer.parseInt(strInIfFunction.substring(1));
                                                    Map field = (Map) fieldList.get(pos);
                                                    String tf = (String) field.get("textFormat");
                                                    if ("Number".equals(tf) || "Amount".equals(tf)) {
                                                        Object value = field.get("value");
                                                        if (value instanceof List) {
                                                            if (!((List) value).isEmpty()) {
                                                                field.put("value", ((List) value).get(0));
                                                                fieldList.set(pos, field);
                                                                break;
                                                            }
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                        count--;
                                    }
                                }
                            }
                        }
                        break out;
                    }
                }
            }
        }

        // The bracket-group rebuild matches the parse variant, using the ForValidate conversions.
        StringBuilder sb = new StringBuilder();
        Queue<String> leftBracket = new LinkedList<>();
        for (int i = 0; i < n; i++) {
            if (c[i] == '(') {
                leftBracket.add(LEFT_BRACKET);   //入队
                sb.append(LEFT_BRACKET);
                StringBuilder newSb = replaceValueNotInBracketForValidate(sb.toString(), fieldList, new StringBuilder());
                StringBuilder stringbuilder = new StringBuilder();
                while (!leftBracket.isEmpty()) {
                    i++;
                    if (i >= c.length) {
                        break;
                    }
                    if (c[i] != ')') {
                        if (c[i] == '(') {
                            leftBracket.add(LEFT_BRACKET);   //入队
                        }
                        stringbuilder.append(c[i]);
                    } else {
                        stringbuilder.append(RIGHT_BRACKET);
                        leftBracket.poll();  //出队
                    }
                }
                sb = replaceValueInBracketForValidate(stringbuilder.toString(), fieldList, newSb);
            } else {
                sb.append(c[i]);
            }
        }

        sb = replaceValueNotInBracketForValidate(sb.toString(), fieldList, new StringBuilder());
        return sb.toString();
    }

    /**
     * 处理字段值不在括号内的，校验时需要
     *
     * @param s         表达式
     * @param fieldList 字段列表
     * @param sb        语句
     */
    private StringBuilder replaceValueNotInBracketForValidate(String s, List<Object> fieldList, StringBuilder sb) {
        // Numeric fields are written as their raw value, so the sample 123 stays a number in the
        // checked text; a NullField becomes 0, and a list gives its first element or nothing when
        // empty. Other formats go in double quotes, and a NullField writes nothing.
        String[] sbSplit = s.split("\u20AB");
        for (String str : sbSplit) {
            if (str.contains("\u03A7")) {
                Map field = (Map) fieldList.get(Integer.parseInt(str.substring(1)));
                String tf = (String) field.get("textFormat");
                if ("Number".equals(tf) || "Amount".equals(tf)) {
                    if (field.get("value") instanceof List) {
                        List v = (List) field.get("value");
                        if (!v.isEmpty()) {
                            if (!(v.get(0) instanceof NullField)) {
                                sb.append(v.get(0));
                            } else {
                                sb.append(0);
                            }
                        }
                    } else {
                        if (!(field.get("value") instanceof NullField)) {
                            sb.append(field.get("value"));
                        } else {
                            sb.append(0);
                        }
                    }
                } else {
                    if (!(field.get("value") instanceof NullField)) {
                        sb.append("\"").append(field.get("value")).append("\"");
                    }
                }
            } else {
                sb.append(str);
            }
        }
        return sb;
    }

    /**
     * 处理字段值在括号()中的公式值，校验时需要
     *
     * @param s         表达式
     * @param fieldList 字段列表
     * @param newSb     语句
     */
    private StringBuilder replaceValueInBracketForValidate(String s, List<Object> fieldList, StringBuilder newSb) {
        //双引号替换为单引号后按占位符拆分
        String[] stringSplit = s.replace("\"", "'").split("\u20AB");
        // Numeric lists are written inline in order: each element that is not a NullField is
        // followed by a comma unless it is last, and NullField elements write 0. Numeric scalars
        // are written raw, NullField as 0; other formats go in single quotes, and a NullField
        // writes nothing.
        for (String str : stringSplit) {
            if (str.contains("\u03A7")) {
                Map field = (Map) fieldList.get(Integer.parseInt(str.substring(1)));
                String tf = (String) field.get("textFormat");
                if ("Number".equals(tf) || "Amount".equals(tf)) {
                    if (field.get("value") instanceof List) {
                        List v = (List) field.get("value");
                        for (int j = 0; j < v.size(); j++) {
                            if (j < v.size() - 1) {
                                if (!(v.get(j) instanceof NullField)) {
                                    newSb.append(v.get(j)).append(",");
                                } else {
                                    newSb.append(0);
                                }
                            } else {
                                if (!(v.get(j) instanceof NullField)) {
                                    newSb.append(v.get(j));
                                } else {
                                    newSb.append(0);
                                }
                            }
                        }
                    } else {
                        if (!(field.get("value") instanceof NullField)) {
                            newSb.append(field.get("value"));
                        } else {
                            newSb.append(0);
                        }
                    }
                } else {
                    if (!(field.get("value") instanceof NullField)) {
                        newSb.append("'").append(field.get("value")).append("'");
                    }
                }
            } else {
                newSb.append(str);
            }
        }
        return newSb;
    }
}
