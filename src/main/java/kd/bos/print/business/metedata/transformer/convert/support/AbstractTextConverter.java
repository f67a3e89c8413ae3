/*
 * Shared conversion for controls that become a new Text. convert(source) creates the target
 * through newTarget and fills it. convert(source, result) copies the bind type, applies style
 * through convertStyle and the text format through applyFormat, then copies the divide settings
 * when the source is an old Text or a DataCell. Subclasses supply newTarget and the convert pair,
 * and may run applyFormat again with number set, as AmountConverter does.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.regex.Pattern;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.print.control.BaseControl;
import kd.bos.metadata.print.control.DataCell;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.Text;
import kd.bos.print.api.metedata.control.prop.Border;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;

/**
 * 文本类控件（文本、标签、金额、表格单元格）的转换：绑定方式、字体、对齐、颜色、边框、自动换行、
 * 分散字数和格式。
 *
 * <pre>
 *   格式：数值格式（如 "#,##0.00"）为数值，小数位为精度，有 "," 为千位分隔，小数位为 # 时忽略尾部的 0；
 *   日期格式（含 y 或 d）为日期，其余日期时间格式（如 "HH:mm"）为时间；没有格式为文本。
 *   旧控件有边框时四边为细实线。行设置了自动调整行高的单元格（script 为 "WrapLine"）自动换行。
 * </pre>
 */
public abstract class AbstractTextConverter<S extends BaseControl, T extends Text> extends BaseDsControlConverter<S, T> {

    /**
     * Serves both as the script value read from the source and as the textOverFlow value written
     * to the target.
     */
    protected static final String WRAP_LINE = "WrapLine";

    /**
     * Digits of # and 0 with optional commas, an optional fraction of # and 0, and an optional
     * trailing %. "#,##0.00" and "0%" match; "0.0.0" does not.
     */
    private static final Pattern NUMBER_FORMAT = Pattern.compile("^[#0,]*[#0](\\.[#0]+)?%?$");
    /**
     * Any text containing one of y, M, d, H, h, m or s counts as a date or time format.
     */
    private static final Pattern DATE_TIME_FORMAT = Pattern.compile(".*[yMdHhms].*");
    private static final String BORDER_LINE = "1px solid #000000";

    /**
     * 新建该类的新控件。
     */
    protected abstract T newTarget();

    @Override
    public ConvertResult<T> convert(S source) {
        ConvertResult<T> convertResult = new ConvertResult<>(newTarget());
        convert(source, convertResult);
        return convertResult;
    }

    @Override
    public ConvertResult<T> convert(S source, ConvertResult<T> convertResult) {
        T target = convertResult.getTarget();
        target.setBindType(source.getBindType());
        convertStyle(source, target);
        // With number false, an empty format becomes Text rather than Number.
        applyFormat(source.getFormat(), target, false);
        if (source instanceof kd.bos.metadata.print.control.Text) {
            kd.bos.metadata.print.control.Text text = (kd.bos.metadata.print.control.Text) source;
            setDivide(target, text.isDivideModel(), text.getDivideCharNums(), text.isShowDivideLine());
        } else if (source instanceof DataCell) {
            DataCell cell = (DataCell) source;
            setDivide(target, cell.isDivideModel(), cell.getDivideCharNums(), cell.isShowDivideLine());
        }
        return convertResult;
    }

    @Override
    public String getControlType() {
        return "Text";
    }

    /**
     * 字体、对齐、颜色、边框和文本溢出。
     */
    protected void convertStyle(BaseControl source, Text target) {
        // Font, size, alignments and colours are set only when the source has a value; otherwise
        // the new control keeps its own defaults. Bold, italic and underline are always copied.
        if (StringUtils.isNotBlank(source.getFontName())) {
            target.setFontName(new LocaleValue<>(source.getFontName()));
        }
        if (source.getFontSize() > 0) {
            target.setFontSize(new LocaleValue<>(source.getFontSize()));
        }
        target.setBold(new LocaleValue<>(source.isBold()));
        target.setItalic(new LocaleValue<>(source.isItalic()));
        target.setUnderLine(new LocaleValue<>(source.isUnderLine()));
        if (StringUtils.isNotBlank(source.getHorAlignment())) {
            target.setHorAlignment(new LocaleValue<>(source.getHorAlignment()));
        }
        if (StringUtils.isNotBlank(source.getVerAlignment())) {
            target.setVerAlignment(new LocaleValue<>(source.getVerAlignment()));
        }
        if (StringUtils.isNotBlank(source.getForeColor())) {
            target.setForeColor(new LocaleValue<>(source.getForeColor()));
        }
        if (StringUtils.isNotBlank(source.getBackColor())) {
            target.setBackColor(new LocaleValue<>(source.getBackColor()));
        }
        if (source.isBorder()) {
            Border border = new Border();
            border.setTop(BORDER_LINE);
            border.setBottom(BORDER_LINE);
            border.setLeft(BORDER_LINE);
            border.setRight(BORDER_LINE);
            target.setBorder(new LocaleValue<>(border));
            target.setBorderType("all");
        }
        // Either the WrapLine script or the source's wrap flag turns wrapping on. Otherwise
        // textOverFlow stays as newTarget left it.
        if (WRAP_LINE.equals(source.getScript()) || source.isWrapText()) {
            target.setTextOverFlow(WRAP_LINE);
        }
    }

    /**
     * 按格式设置文本格式。
     *
     * @param number 没有格式时也按数值（金额）
     */
    protected static void applyFormat(String format, Text target, boolean number) {
        String f = format == null ? "" : format.trim();
        if (NUMBER_FORMAT.matcher(f).matches() || (number && f.isEmpty())) {
            target.setTextFormat("Number");
            // Examples: "#,##0.00" gives precision 2, thousands split on, tail zeros kept and no
            // percentage. "0.##%" gives precision 2, tail zeros ignored and percentage on. An
            // empty format with number set gives precision 2 with every flag off.
            int dot = f.indexOf('.');
            String decimals = dot < 0 ? "" : f.substring(dot + 1).replace("%", "");
            target.setPrecision(f.isEmpty() ? 2 : decimals.length());
            target.setThousandSplit(f.contains(","));
            // Tail zeros are ignored only when the fraction has digits and none of them is 0, so
            // "0.##" qualifies but "0.0#" does not.
            target.setIgnoreTailZero(!decimals.isEmpty() && decimals.indexOf('0') < 0);
            target.setShowPercentage(f.endsWith("%"));
        } else if (!f.isEmpty() && DATE_TIME_FORMAT.matcher(f).matches()) {
            // "yyyy-MM-dd" becomes a date and "HH:mm" becomes a time. "MM", which has neither y
            // nor d, also becomes a time.
            if (f.contains("y") || f.contains("d")) {
                target.setTextFormat("Date");
                target.setDateFormat(f);
            } else {
                target.setTextFormat("Time");
                target.setTimeFormat(f);
            }
        } else if (target.getTextFormat() == null) {
            target.setTextFormat("Text");
        }
    }

    private static void setDivide(Text target, boolean divideModel, int divideCharNums, boolean showDivideLine) {
        target.setDivideModel(divideModel);
        target.setDivideCharNums(divideCharNums);
        target.setShowDivideLine(showDivideLine);
    }
}
