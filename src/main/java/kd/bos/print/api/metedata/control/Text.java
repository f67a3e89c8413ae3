/*
 * A data-source-bound text control (extending BaseDsControl) that describes how one value is
 * shown. It groups basic text options, number formatting, date and time formats, settings for
 * distributed paragraph alignment, and style. Style properties are wrapped in LocaleValue so each
 * can differ by locale, and the padding and border fields carry ControlField annotations that name
 * their value types. The border accessors fulfil IBorderSupport. Every member is a plain field
 * with a getter and setter and no formatting logic. Primitive fields start at false or 0, except
 * showCurrencySymbol, which starts true.
 */
package kd.bos.print.api.metedata.control;

import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.prop.Border;
import kd.bos.print.api.metedata.control.prop.Padding;
import kd.bos.print.api.metedata.control.support.IBorderSupport;

/**
 * Implementing IBorderSupport means code that handles borders can read and write this control's
 * border through that interface alone, without knowing it is a Text.
 */
public class Text extends BaseDsControl implements IBorderSupport {

    // 基础字段
    private String viewText;// 视图文本
    private String textFormat;// 文本格式
    private String textOverFlow;// 字串过长时的处理

    // 数值字段
    private int precision;// 数值精度
    /**
     * Kept as a free-form string; this class neither checks nor interprets the value.
     */
    private String negativeType;// 负数类型
    /**
     * Stored apart from ignoreTailZero, so the two flags can be set in any combination.
     */
    private boolean ignoreZero;// 忽略零
    private String currencyCode;// 币别代码
    private boolean ignoreTailZero;// 忽略尾部的0
    private boolean thousandSplit;// 千位分隔符“,”
    private boolean uppercase;// 是否大写
    private boolean showPercentage;// 是否显示百分比
    /**
     * Defaults to false, while the symbol flag below defaults to true, so a new Text shows the
     * symbol but not the code. Both can be turned on at once.
     */
    private boolean showCurrencyCode;//是否显示币别代码
    /**
     * Initialised to true, so it is the only boolean here that is on before any setter is called.
     */
    private boolean showCurrencySymbol=true;//是否显示货币符号
    

    // 日期字段
    private String dateFormat;// 日期格式
    private String timeFormat;// 时间格式

    // 文本段落
    private boolean divideModel;// 分散对齐
    /**
     * Defaults to 0 and is stored apart from divideModel and showDivideLine; nothing here ties the
     * three together or rejects zero or negative counts.
     */
    private int divideCharNums;// 分散字数
    private boolean showDivideLine;// 显示分割间隔线

    // 样式
    private LocaleValue<String> fontName;// 字体名称
    /**
     * Like the other LocaleValue style fields, this is null until set, so readers must handle a
     * missing style object as well as a missing per-locale value.
     */
    private LocaleValue<Integer> fontSize;// 字号
    private LocaleValue<Boolean> bold;// 是否加粗
    private LocaleValue<Boolean> italic;// 是否斜体
    private LocaleValue<Boolean> underLine;// 是否下划线
    private LocaleValue<String> horAlignment;// 水平对齐方式
    private LocaleValue<String> verAlignment;// 垂直对齐方式
    private LocaleValue<String> foreColor;// 字体颜色
    private LocaleValue<String> backColor;// 背景颜色
    /**
     * The annotation marks padding as an OBJECT-kind field whose value type is Padding, so any
     * code that reads ControlField can learn the type inside the LocaleValue.
     */
    @ControlField(type = ControlField.Type.OBJECT, target = Padding.class)
    private LocaleValue<Padding> padding;// 补白(上下左右各一个)
    /**
     * Border is marked SPECIAL rather than OBJECT, with Border as its target type.
     */
    @ControlField(type = ControlField.Type.SPECIAL, target = Border.class)
    private LocaleValue<Border> border;// 边框
    /**
     * A plain String, not a LocaleValue, so one border type applies to all locales even though the
     * border itself can vary by locale.
     */
    private String borderType;// 边框类型

    /**
     * Returns the stored LocaleValue itself, or null when no border was set.
     */
    @Override
    public LocaleValue<Border> getBorder() {
        return border;
    }

    @Override
    public void setBorder(LocaleValue<Border> border) {
        this.border = border;
    }

    @Override
    public String getBorderType() {
        return borderType;
    }

    @Override
    public void setBorderType(String borderType) {
        this.borderType = borderType;
    }
    
    public boolean isShowCurrencySymbol() {
		return showCurrencySymbol;
	}
	public void setShowCurrencySymbol(boolean showCurrencySymbol) {
		this.showCurrencySymbol = showCurrencySymbol;
	}

	public String getViewText() {
        return viewText;
    }

    public void setViewText(String viewText) {
        this.viewText = viewText;
    }

    public String getTextFormat() {
        return textFormat;
    }

    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }

    public String getTextOverFlow() {
        return textOverFlow;
    }

    public void setTextOverFlow(String textOverFlow) {
        this.textOverFlow = textOverFlow;
    }

    /**
     * Defaults to 0 and is not range-checked, so a negative precision is stored as given.
     */
    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getNegativeType() {
        return negativeType;
    }

    public void setNegativeType(String negativeType) {
        this.negativeType = negativeType;
    }

    public boolean isIgnoreZero() {
        return ignoreZero;
    }

    public void setIgnoreZero(boolean ignoreZero) {
        this.ignoreZero = ignoreZero;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public boolean isShowCurrencyCode() {
		return showCurrencyCode;
	}
	public void setShowCurrencyCode(boolean showCurrencyCode) {
		this.showCurrencyCode = showCurrencyCode;
	}
	/**
	 * Stores the code regardless of the showCurrencyCode setting, so a code can be present while
	 * its display is off.
	 */
	public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public boolean isIgnoreTailZero() {
        return ignoreTailZero;
    }

    public void setIgnoreTailZero(boolean ignoreTailZero) {
        this.ignoreTailZero = ignoreTailZero;
    }

    public boolean isThousandSplit() {
        return thousandSplit;
    }

    public void setThousandSplit(boolean thousandSplit) {
        this.thousandSplit = thousandSplit;
    }

    public boolean isUppercase() {
        return uppercase;
    }

    public void setUppercase(boolean uppercase) {
        this.uppercase = uppercase;
    }

    public boolean isShowPercentage() {
        return showPercentage;
    }

    public void setShowPercentage(boolean showPercentage) {
        this.showPercentage = showPercentage;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getTimeFormat() {
        return timeFormat;
    }

    public void setTimeFormat(String timeFormat) {
        this.timeFormat = timeFormat;
    }

    public boolean isDivideModel() {
        return divideModel;
    }

    public void setDivideModel(boolean divideModel) {
        this.divideModel = divideModel;
    }

    public int getDivideCharNums() {
        return divideCharNums;
    }

    public void setDivideCharNums(int divideCharNums) {
        this.divideCharNums = divideCharNums;
    }

    public boolean isShowDivideLine() {
        return showDivideLine;
    }

    public void setShowDivideLine(boolean showDivideLine) {
        this.showDivideLine = showDivideLine;
    }

    public LocaleValue<String> getFontName() {
        return fontName;
    }

    public void setFontName(LocaleValue<String> fontName) {
        this.fontName = fontName;
    }

    public LocaleValue<Integer> getFontSize() {
        return fontSize;
    }

    public void setFontSize(LocaleValue<Integer> fontSize) {
        this.fontSize = fontSize;
    }

    public LocaleValue<Boolean> getBold() {
        return bold;
    }

    public void setBold(LocaleValue<Boolean> bold) {
        this.bold = bold;
    }

    public LocaleValue<Boolean> getItalic() {
        return italic;
    }

    public void setItalic(LocaleValue<Boolean> italic) {
        this.italic = italic;
    }

    public LocaleValue<Boolean> getUnderLine() {
        return underLine;
    }

    public void setUnderLine(LocaleValue<Boolean> underLine) {
        this.underLine = underLine;
    }

    public LocaleValue<String> getHorAlignment() {
        return horAlignment;
    }

    public void setHorAlignment(LocaleValue<String> horAlignment) {
        this.horAlignment = horAlignment;
    }

    public LocaleValue<String> getVerAlignment() {
        return verAlignment;
    }

    public void setVerAlignment(LocaleValue<String> verAlignment) {
        this.verAlignment = verAlignment;
    }

    public LocaleValue<String> getForeColor() {
        return foreColor;
    }

    public void setForeColor(LocaleValue<String> foreColor) {
        this.foreColor = foreColor;
    }

    public LocaleValue<String> getBackColor() {
        return backColor;
    }

    public void setBackColor(LocaleValue<String> backColor) {
        this.backColor = backColor;
    }

    public LocaleValue<Padding> getPadding() {
        return padding;
    }

    public void setPadding(LocaleValue<Padding> padding) {
        this.padding = padding;
    }
}
