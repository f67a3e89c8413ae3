/*
 * Produces and lays out a text widget's text. execute fires the before-output event and takes a
 * plugin-set value or else getValue, which covers fixed text, a formula, a system expression or a
 * bound field. It formats the value with formatOutputValue unless the event says not to, and
 * stores both the value and its text on the widget. outputText then caches the widget at design
 * size, grows it to fit, or splits text that does not fit on the page canvas into a chain of
 * copies on following pages. getFormulaValue, formatOutputValue and toDecimal are public for use
 * outside this runner, and the Chinese amount helpers build uppercase currency text.
 */
package kd.bos.print.core.model.widget.runner;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.dornemex.bos.ctrl.common.variant.Variant;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ctrl.common.digitalstyle.Formats;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.DelayVarProvider;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.NumberField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.execute.R1PrintEngine;
import kd.bos.print.core.model.CurrencyFormat;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.AbstractPrintWidgetText;
import kd.bos.print.core.model.widget.PrintAtPage;
import kd.bos.print.core.model.widget.StyleAccess;
import kd.bos.print.core.model.widget.runner.util.AdjustHeightUtil;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.service.IFormulaService;

/**
 * 文本控件的执行器：取值(固定文本、公式、系统变量或绑定字段)、按文本格式格式化、自适应高度。
 * 页面上的文本放不下时按字符截断，余下的文本接着输出到下一页页眉下。
 * <p>
 * Grid cells are text widgets too: the grid runners use this runner's formatting and formula
 * evaluation for the cell it is bound to.
 */
public class TextRunner extends AbstractRunner<AbstractPrintWidgetText> {

    /**
     * Datasource key marking a binding as a system expression, run through
     * R1PrintEngine.runFormula instead of being read from a data row.
     */
    protected static final String SYSTEM_DS = "$DsKey=[System]";

    private static final String FORMAT_NUMBER = "Number";

    private static final String FORMAT_DATE = "Date";

    private static final String FORMAT_TIME = "Time";

    /**
     * Uppercase digits are indexed by value 0 to 9, units by position within a group of four
     * digits, and group names by group number counted from the right.
     */
    private static final String[] CN_DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };

    private static final String[] CN_UNITS = { "", "拾", "佰", "仟" };

    private static final String[] CN_SECTIONS = { "", "万", "亿", "万亿" };

    @Override
    public void execute(IWidgetExecuteHelper helper) {
        this.helper = helper;
        AbstractPrintWidgetText widget = getOutputWidget();
        if (widget == null) {
            return;
        }
        Field designValue = widget.getOutputValue();
        BeforeOutputWidgetEvent<AbstractPrintWidget> evt = fireBeforeOutputWidget(widget);
        if (widget.isHide()) {
            endOutput(widget);
            return;
        }
        // 插件给出的输出值优先，否则按数据取值
        Field value = widget.getOutputValue();
        // A plugin's value counts only when it is non-null and a different object from the one
        // read before the event; otherwise the value is looked up afresh.
        if (value == null || value == designValue) {
            value = getValue(widget);
        }
        // Formatting runs when there is no event or the event asks for it; a plugin that clears
        // isNeedFormat gets its value printed as given.
        if (evt == null || evt.isNeedFormat()) {
            value = formatOutputValue(value);
        }
        widget.setOutputValue(value);
        // A null value prints as an empty string.
        widget.setOutputText(value == null ? "" : value.toString());
        outputText(widget);
    }

    /**
     * 控件的值：无数据源时为固定文本或公式结果；系统数据源计算表达式；否则取绑定字段当前行的值。
     */
    protected Field getValue(AbstractPrintWidgetText widget) {
        String ds = widget.getDatasource();
        if (StringUtils.isBlank(ds)) {
            List<Object> formulaData = widget.getFormulaData();
            // With no datasource, formula data takes precedence over fixed text.
            if (formulaData != null && !formulaData.isEmpty()) {
                return new TextField(getFormulaValue(formulaData, widget, helper));
            }
            // With no text but a value already set, that value is kept as it is instead of being
            // wrapped as text.
            if (widget.getOutputText() == null && widget.getOutputValue() != null) {
                return widget.getOutputValue();
            }
            return new TextField(widget.getOutputText());
        }
        if (StringUtil.equals(ds, SYSTEM_DS)) {
            Object result = R1PrintEngine.runFormula(helper, widget, widget.getBindField());
            return new TextField(result == null ? "" : result.toString());
        }
        Field value = getDataHelper(helper, ds).getFieldValue(ds, widget.getBindField());
        // A missing field becomes NullField, so the value returned here is never null.
        return value == null ? NullField.get() : value;
    }

    /**
     * 输出文本：可调整高度的文本按内容长高；页面上的文本在本页放不下时截断，余下的接到下一页。
     */
    protected void outputText(AbstractPrintWidgetText widget) {
        // Widgets that do not adjust height, and ones bound to delay variables, are cached at
        // their design size.
        if (!widget.isAdjustHeight() || DelayVarProvider.isBindDelayVar(widget)) {
            cacheOutput(widget);
            endOutput(widget);
            return;
        }
        Rectangle rectangle = widget.getRectangle();
        int designHeight = rectangle.height;
        int maxHeight = widget.getContext().getMaxHeightToAdjust();
        AdjustHeightUtil.AdjustInfo info = AdjustHeightUtil.getInstance().adjustHeight(widget.getOutputText(),
                StyleAccess.getStyle(widget), rectangle.width, designHeight, maxHeight);
        // When the text fits, or the widget is not on the page canvas, or it prints on every page,
        // it is never split; text that does not fit is cut to what fits in maxHeightToAdjust.
        if (info.getRemainText() == null || !widget.isCanvasWidget() || widget.getPrintAtPage() == PrintAtPage.All) {
            if (info.getRemainText() != null) {
                widget.setOutputText(info.getUsedText());
            }
            // The widget never shrinks below its design height; design 200 and used 350 give 350.
            rectangle.height = Math.max(designHeight, info.getUsedHeight());
            cacheOutput(widget);
            endOutput(widget);
            return;
        }
        // 跨页：本页输出放得下的部分，余下的在后面各页的页眉下接着输出
        AbstractPrintWidgetText part = widget;
        // Container height is read once from the original widget and reused for every page of the
        // chain.
        int containerHeight = widget.getContext().getContainerHeight();
        boolean freshPage = false;
        while (true) {
            // The loop ends when the rest fits, or when a fresh page could not take even one line
            // of it.
            if (info.getRemainText() == null || (freshPage && info.getUsedText().isEmpty())) {
                // 全部放下，或新页整页也放不下一行时余下的文本都放在这一页
                if (info.getRemainText() != null) {
                    // Puts all remaining text into this part, so the loop cannot repeat forever on
                    // a page that holds nothing.
                    info = new AdjustHeightUtil.AdjustInfo(info.getRemainText(), null, info.getTextHeight(),
                            info.getUsedHeight());
                }
                part.setOutputText(info.getUsedText());
                part.getRectangle().height = Math.max(part.getRectangle().height, info.getUsedHeight());
                cacheOutput(part);
                endOutput(part);
                return;
            }
            part.setOutputText(info.getUsedText());
            // A part that continues on the next page takes exactly the height it used, not its
            // design height.
            part.getRectangle().height = info.getUsedHeight();
            cacheOutput(part);
            endOutput(part);

            // The copy starts the following page at the header height with the design height, and
            // may grow to the container bottom; container 2770 and header 200 allow 2570.
            AbstractPrintWidgetText next = part.copy();
            // The remaining text rides on the copy as its output value; its output text is set at
            // the top of the next pass.
            next.setOutputValue(new TextField(info.getRemainText()));
            next.setPageIndex(part.getPageIndex() + 1);
            int top = getHeaderHeight();
            next.getRectangle().y = top;
            next.getRectangle().height = designHeight;
            int nextMax = containerHeight - top;
            next.getContext().setMaxHeightToAdjust(nextMax);
            info = AdjustHeightUtil.getInstance().adjustHeight(info.getRemainText(), StyleAccess.getStyle(next),
                    next.getRectangle().width, designHeight, nextMax);
            part = next;
            freshPage = true;
        }
    }

    /**
     * 计算公式：各字段项按其数据源取值(系统数据源计算表达式)，交给公式服务求值。
     * widget 为公式所在的控件(表格中为表格)，每页都打印的控件不计算系统数据源。
     */
    @SuppressWarnings("unchecked")
    public String getFormulaValue(List<Object> formulaData, AbstractPrintWidget widget, IWidgetExecuteHelper helper) {
        List<Object> newFormulaData = new ArrayList<>(formulaData.size());
        for (Object item : formulaData) {
            if (!(item instanceof Map)) {
                // Items that are not maps pass through unchanged to the formula service.
                newFormulaData.add(item);
                continue;
            }
            // Each map item is copied before a value is put in, so the widget's own formula data
            // is left unchanged.
            Map<String, Object> field = new HashMap<>((Map<String, Object>) item);
            newFormulaData.add(field);
            String ds = (String) field.get("dataSource");
            String bindField = (String) field.get("bindField");
            if (StringUtil.equals(ds, SYSTEM_DS)) {
                // System fields get a value only when no widget is given or the widget is not
                // printed on every page; otherwise nothing is computed for them here.
                if (widget == null || widget.getPrintAtPage() != PrintAtPage.All) {
                    // The expression runs against this runner's output widget when there is one,
                    // after it is given the formula widget's page index, which changes that output
                    // widget's page index.
                    AbstractPrintWidget target = getOutputWidget() == null ? widget : getOutputWidget();
                    if (target != null && widget != null) {
                        target.setPageIndex(widget.getPageIndex());
                    }
                    Object result = R1PrintEngine.runFormula(helper, target, bindField);
                    field.put("value", result == null ? "" : result.toString());
                }
            } else if (StringUtils.isNotBlank(ds)) {
                Field value = getDataHelper(helper, ds).getFieldValue(ds, bindField);
                // Bound fields get the field object itself (NullField when missing), while system
                // fields get text.
                field.put("value", value == null ? NullField.get() : value);
            }
        }
        IFormulaService formulaService = ExecuteContext.get().getServiceProxy().getFormulaService();
        return formulaService.parseExp(newFormulaData);
    }

    /**
     * 按控件的文本格式格式化输出值：数字(精度、千分位、百分比、去零、币别及大写金额)与日期时间。
     * 其余格式、脱敏的值原样返回。
     */
    public Field formatOutputValue(Field value) {
        if (value == null) {
            return NullField.get();
        }
        AbstractPrintWidgetText widget = getOutputWidget();
        // Masked values, and calls with no output widget, are returned unformatted.
        if (widget == null || value.isDesensitive()) {
            return value;
        }
        String textFormat = widget.getTextFormat();
        String format = widget.getFormat();
        if (FORMAT_DATE.equals(textFormat) || FORMAT_TIME.equals(textFormat)) {
            // A blank or "-" format, a null value or a NullField is returned as it is.
            if (StringUtils.isBlank(format) || "-".equals(format) || value.getValue() == null
                    || value instanceof NullField) {
                return value;
            }
            return new TextField(Formats.getFormat(format).format(new Variant(value.getValue())).toString());
        }
        if (FORMAT_NUMBER.equals(textFormat)) {
            // Values that are not numbers, such as the text "abc", are returned as they are.
            BigDecimal number = toDecimal(value);
            if (number == null) {
                return value;
            }
            // Zero becomes empty text when the widget ignores zero or the number field itself
            // hides zero.
            if (number.signum() == 0 && (widget.isIgnoreZero()
                    || (value instanceof NumberField && !((NumberField) value).isShowZero()))) {
                return new TextField("");
            }
            return new TextField(formatNumber(widget, value, number));
        }
        return value;
    }

    /**
     * 按控件的数字选项把数值转成文本
     */
    protected String formatNumber(AbstractPrintWidgetText widget, Field value, BigDecimal number) {
        CurrencyFormat currencyFormat = widget.getCurrencyFormat();
        // Negative precision is treated as 0.
        int precision = Math.max(widget.getPrecision(), 0);
        if (currencyFormat != null && currencyFormat.isUppercase()) {
            // Uppercase amounts keep at most two decimals: precision 4 rounds 12.3456 to 12.35.
            return toChineseAmount(number.setScale(Math.min(precision, 2), RoundingMode.HALF_UP));
        }
        String format = widget.getFormat();
        String text;
        // An explicit format string overrides the precision, percentage, trailing-zero and
        // thousands options.
        if (StringUtils.isNotBlank(format) && !"-".equals(format)) {
            text = Formats.getFormat(format).format(new Variant(number)).toString();
        } else {
            // Percent moves the point two places before rounding: 0.12345 at precision 2 becomes
            // 12.35 and finally "12.35%".
            BigDecimal shown = widget.isShowPercentage() ? number.movePointRight(2) : number;
            shown = shown.setScale(precision, RoundingMode.HALF_UP);
            if (widget.isIgnoreTailZero()) {
                shown = shown.stripTrailingZeros();
                // stripTrailingZeros can give a negative scale (100 becomes 1E+2); resetting the
                // scale to 0 keeps the plain "100".
                if (shown.scale() < 0) {
                    shown = shown.setScale(0);
                }
            }
            if (widget.isThousandSplit()) {
                // The pattern's decimal count matches the rounded scale, so DecimalFormat neither
                // adds nor drops digits: 1234567.5 at scale 1 uses #,##0.0 and gives 1,234,567.5.
                StringBuilder pattern = new StringBuilder("#,##0");
                if (shown.scale() > 0) {
                    pattern.append('.');
                    for (int i = 0; i < shown.scale(); i++) {
                        pattern.append('0');
                    }
                }
                // Locale.ROOT symbols keep "," as the grouping separator and "." as the decimal
                // point whatever the default locale.
                text = new DecimalFormat(pattern.toString(), DecimalFormatSymbols.getInstance(Locale.ROOT)).format(shown);
            } else {
                text = shown.toPlainString();
            }
            if (widget.isShowPercentage()) {
                text = text + "%";
            }
        }
        // The currency prefix is added on both paths, including the explicit format path.
        return currencyPrefix(currencyFormat, value) + text;
    }

    /**
     * 币别符号或代码前缀
     */
    private static String currencyPrefix(CurrencyFormat currencyFormat, Field value) {
        if (currencyFormat == null) {
            return "";
        }
        String symbol = currencyFormat.getCurrencySymbol();
        String code = currencyFormat.getCurrencyCode();
        if (value instanceof DecimalField) {
            DecimalField decimal = (DecimalField) value;
            // Symbol and code set on the format win; a decimal field's own symbol and code fill in
            // only blank ones.
            symbol = StringUtils.isBlank(symbol) ? decimal.getSymbol() : symbol;
            code = StringUtils.isBlank(code) ? decimal.getCode() : code;
        }
        // A symbol is preferred over a code, and a code is followed by a space, as in "CNY 12.00".
        if (currencyFormat.isShowCurrencySymbol() && StringUtils.isNotBlank(symbol)) {
            return symbol;
        }
        if (currencyFormat.isShowCurrencyCode() && StringUtils.isNotBlank(code)) {
            return code + " ";
        }
        return "";
    }

    /**
     * 数值：数值字段取其值，文本按数字解析；不是数字时为null
     */
    public static BigDecimal toDecimal(Field value) {
        if (value == null || value instanceof NullField) {
            return null;
        }
        Object v = value.getValue();
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number || v instanceof String) {
            // Number and string values are parsed from their text with grouping commas removed, so
            // "1,234.5" becomes 1234.5; other types and unparsable text give null.
            String text = v.toString().trim().replace(",", "");
            if (text.isEmpty()) {
                return null;
            }
            try {
                return new BigDecimal(text);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * 大写金额，如 1234.50 为 "壹仟贰佰叁拾肆元伍角整"
     */
    protected static String toChineseAmount(BigDecimal amount) {
        StringBuilder sb = new StringBuilder();
        if (amount.signum() < 0) {
            sb.append("负");
            amount = amount.negate();
        }
        // Example: 1234.5 gives integer part "1234" and fraction 50, so jiao 5 and fen 0.
        BigDecimal cents = amount.setScale(2, RoundingMode.HALF_UP);
        String integerPart = cents.toBigInteger().toString();
        int fraction = cents.subtract(new BigDecimal(cents.toBigInteger())).movePointRight(2).intValue();
        int jiao = fraction / 10;
        int fen = fraction % 10;
        if (!"0".equals(integerPart)) {
            sb.append(integerToChinese(integerPart)).append("元");
        }
        if (jiao == 0 && fen == 0) {
            // A zero amount is written as 零元整.
            if ("0".equals(integerPart)) {
                sb.append("零元");
            }
            sb.append("整");
            return sb.toString();
        }
        if (jiao > 0) {
            sb.append(CN_DIGITS[jiao]).append("角");
        } else if (!"0".equals(integerPart)) {
            sb.append("零");
        }
        if (fen > 0) {
            sb.append(CN_DIGITS[fen]).append("分");
        } else {
            // Amounts with jiao and no fen end in 整: 0.5 gives 伍角整.
            sb.append("整");
        }
        return sb.toString();
    }

    /**
     * Reads the digits left to right. Each non-zero digit is written with its unit inside its
     * group of four, and a run of zeros collapses to one 零 before the next non-zero digit. Each
     * group that holds a non-zero digit is followed by its group name.
     */
    private static String integerToChinese(String digits) {
        StringBuilder sb = new StringBuilder();
        int length = digits.length();
        boolean zeroPending = false;
        for (int i = 0; i < length; i++) {
            int digit = digits.charAt(i) - '0';
            int position = length - 1 - i;
            // Position counts from the right: unit picks the place within a group of four and
            // section picks the group.
            int unit = position % 4;
            int section = position / 4;
            if (digit == 0) {
                zeroPending = true;
            } else {
                // The check on sb keeps a zero from being written before any digit.
                if (zeroPending && sb.length() > 0) {
                    sb.append(CN_DIGITS[0]);
                }
                zeroPending = false;
                sb.append(CN_DIGITS[digit]).append(CN_UNITS[unit]);
            }
            // Example: in "10005", i 0 is position 4 in section 1, so 壹 is followed by 万; the
            // three zeros set zeroPending, so 伍 gets a 零 first, giving 壹万零伍.
            if (unit == 0 && section > 0 && section < CN_SECTIONS.length) {
                // 节内有数字才写节名(万、亿)
                int start = Math.max(0, i - 3);
                if (!digits.substring(start, i + 1).matches("0+")) {
                    sb.append(CN_SECTIONS[section]);
                }
            }
        }
        return sb.toString();
    }
}
