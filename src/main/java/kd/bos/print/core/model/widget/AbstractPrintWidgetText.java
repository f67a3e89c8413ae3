/*
 * Holds the formatting options of a text-printing widget and the text it produced, as plain fields
 * that other code fills and reads through the text and currency interfaces. Beyond storage there
 * are only two behaviours: the divide model is created on demand, and the copy gives each copy a
 * formula list of its own on top of the base copy. The base copy starts from a field-by-field
 * clone, and this class does not replace every field. So the currency format, and a divide model
 * already created, end up shared by a widget and its copies.
 */
package kd.bos.print.core.model.widget;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.ctrl.kdf.util.render.r1print.DivideModel;
import kd.bos.print.core.ctrl.kdf.util.render.r1print.ICurrencySupport;
import kd.bos.print.core.model.CurrencyFormat;
import kd.bos.print.core.model.designer.common.ITextSupport;

/**
 * A widget that prints text: fixed, bound or computed, formatted by its text options (the same
 * options as a design text object). The output text is what gets painted.
 */
public abstract class AbstractPrintWidgetText extends AbstractPrintWidgetField implements ITextSupport, ICurrencySupport {

    private static final long serialVersionUID = 1L;

    // 输出文本
    private String outputText;

    private boolean adjustHeight;
    // 字符个数分列数，-1为未设置
    private int divideCharNums = -1;
    private DivideModel divideModel;
    private boolean ignoreZero;
    private boolean ignoreTailZero;
    private String textFormat;
    private boolean showPercentage;
    private boolean thousandSplit;
    private String format;
    // 精度
    private int precision;
    private String nativeType;
    private CurrencyFormat currencyFormat;
    private List<Object> formulaData;

    public String getOutputText() {
        return outputText;
    }

    public void setOutputText(String outputText) {
        this.outputText = outputText;
    }

    @Override
    public int getDivideCharNums() {
        return divideCharNums;
    }

    @Override
    public void setDivideCharNums(int divideCharNums) {
        this.divideCharNums = divideCharNums;
    }

    /**
     * Created on first access, so never null.
     */
    @Override
    public DivideModel getDivideModel() {
        // If this widget is copied while the model is still null, the original and the copy each
        // create a separate model later. Once created, the model is shared with any copy made
        // afterwards.
        if (divideModel == null) {
            divideModel = new DivideModel();
        }
        return divideModel;
    }

    @Override
    public void setDivideModel(DivideModel divideModel) {
        this.divideModel = divideModel;
    }

    @Override
    public boolean isIgnoreZero() {
        return ignoreZero;
    }

    @Override
    public void setIgnoreZero(boolean ignoreZero) {
        this.ignoreZero = ignoreZero;
    }

    @Override
    public boolean isIgnoreTailZero() {
        return ignoreTailZero;
    }

    @Override
    public void setIgnoreTailZero(boolean ignoreTailZero) {
        this.ignoreTailZero = ignoreTailZero;
    }

    @Override
    public boolean isAdjustHeight() {
        return adjustHeight;
    }

    @Override
    public void setAdjustHeight(boolean adjustHeight) {
        this.adjustHeight = adjustHeight;
    }

    @Override
    public boolean isShowPercentage() {
        return showPercentage;
    }

    @Override
    public void setShowPercentage(boolean showPercentage) {
        this.showPercentage = showPercentage;
    }

    @Override
    public boolean isThousandSplit() {
        return thousandSplit;
    }

    @Override
    public void setThousandSplit(boolean thousandSplit) {
        this.thousandSplit = thousandSplit;
    }

    @Override
    public String getTextFormat() {
        return textFormat;
    }

    @Override
    public void setTextFormat(String textFormat) {
        this.textFormat = textFormat;
    }

    @Override
    public String getFormat() {
        return format;
    }

    @Override
    public void setFormat(String format) {
        this.format = format;
    }

    @Override
    public int getPrecision() {
        return precision;
    }

    @Override
    public void setPrecision(int precision) {
        this.precision = precision;
    }

    @Override
    public String getNativeType() {
        return nativeType;
    }

    @Override
    public void setNativeType(String nativeType) {
        this.nativeType = nativeType;
    }

    /**
     * Null until set.
     */
    @Override
    public CurrencyFormat getCurrencyFormat() {
        return currencyFormat;
    }

    @Override
    public void setCurrencyFormat(CurrencyFormat currencyFormat) {
        this.currencyFormat = currencyFormat;
    }

    /**
     * Null until set. The list is shared with whoever set it.
     */
    @Override
    public List<Object> getFormulaData() {
        return formulaData;
    }

    @Override
    public void setFormulaData(List<Object> formulaData) {
        this.formulaData = formulaData;
    }

    /**
     * The formula list is copied, so a copy can be rebound without changing this widget; its
     * items are shared.
     */
    @Override
    public AbstractPrintWidgetText copy() {
        // The base copy already gives the copy its own rectangle, property map and context. The
        // cast holds because clone keeps the runtime class.
        AbstractPrintWidgetText copy = (AbstractPrintWidgetText) super.copy();
        // A null list is left null in the copy.
        if (formulaData != null) {
            // A new list of the same items, so adding to or removing from the copy's formula data
            // leaves this widget's list untouched.
            copy.formulaData = new ArrayList<>(formulaData);
        }
        return copy;
    }
}
