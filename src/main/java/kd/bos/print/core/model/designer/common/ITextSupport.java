package kd.bos.print.core.model.designer.common;

import java.util.List;

import kd.bos.print.core.ctrl.kdf.util.render.r1print.DivideModel;
import kd.bos.print.core.model.CurrencyFormat;

/**
 * The text and number formatting options of a text object. Design text objects and text widgets
 * carry the same options, so the text runner formats both the same way.
 */
public interface ITextSupport {

    /**
     * Number of characters per column when the text is spread over columns; -1 or 0 for none.
     */
    int getDivideCharNums();

    void setDivideCharNums(int divideCharNums);

    DivideModel getDivideModel();

    void setDivideModel(DivideModel divideModel);

    boolean isIgnoreZero();

    void setIgnoreZero(boolean ignoreZero);

    boolean isIgnoreTailZero();

    void setIgnoreTailZero(boolean ignoreTailZero);

    /**
     * Whether the object may grow in height when its text does not fit.
     */
    boolean isAdjustHeight();

    void setAdjustHeight(boolean isAdjustHeight);

    boolean isShowPercentage();

    void setShowPercentage(boolean showPercentage);

    boolean isThousandSplit();

    void setThousandSplit(boolean thousandSplit);

    /**
     * The kind of value shown: for example "Text", "Number", "Date" or "Time".
     */
    String getTextFormat();

    void setTextFormat(String textFormat);

    /**
     * The display pattern for the text format, for example a date pattern; "-" for none.
     */
    String getFormat();

    void setFormat(String format);

    int getPrecision();

    void setPrecision(int precision);

    /**
     * How negative numbers are shown.
     */
    String getNativeType();

    void setNativeType(String nativeType);

    CurrencyFormat getCurrencyFormat();

    void setCurrencyFormat(CurrencyFormat currencyFormat);

    /**
     * The formula items: literal strings and field maps {value, textFormat, bindField, dataSource}.
     */
    List<Object> getFormulaData();

    void setFormulaData(List<Object> formulaData);
}
