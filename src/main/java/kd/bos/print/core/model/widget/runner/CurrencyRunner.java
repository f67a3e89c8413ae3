/*
 * Overrides TextRunner's value formatting for the amount column widget. Numeric, non-desensitised
 * values are rounded and rendered as plain digits or an uppercase amount; other values use text
 * formatting.
 */
package kd.bos.print.core.model.widget.runner;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.NumberField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.model.CurrencyFormat;
import kd.bos.print.core.model.widget.AbstractPrintWidgetText;

/**
 * 金额栏控件的执行器：取值同文本控件，输出文本为按精度舍入的金额数字(不分千位，
 * 由画板逐位画进金额栏)；设为大写时为大写金额。不是数字的值按文本格式输出。
 */
public class CurrencyRunner extends TextRunner {

    @Override
    public Field formatOutputValue(Field value) {
        AbstractPrintWidgetText widget = getOutputWidget();
        BigDecimal number = toDecimal(value);
        // Desensitised values, and values toDecimal gives no number for, keep the text formatting.
        if (widget == null || number == null || value.isDesensitive()) {
            return super.formatOutputValue(value);
        }
        // A zero prints empty when the widget ignores zeros or the number field hides them.
        if (number.signum() == 0 && (widget.isIgnoreZero()
                || (value instanceof NumberField && !((NumberField) value).isShowZero()))) {
            return new TextField("");
        }
        int precision = Math.max(widget.getPrecision(), 0);
        // A negative precision is clamped to 0. With precision 2, 12.345 rounds HALF_UP to 12.35.
        BigDecimal rounded = number.setScale(precision, RoundingMode.HALF_UP);
        CurrencyFormat currencyFormat = widget.getCurrencyFormat();
        if (currencyFormat != null && currencyFormat.isUppercase()) {
            return new TextField(toChineseAmount(rounded));
        }
        String prefix = "";
        if (currencyFormat != null && currencyFormat.isShowCurrencySymbol() && currencyFormat.getCurrencySymbol() != null) {
            prefix = currencyFormat.getCurrencySymbol();
        }
        // toPlainString avoids exponent form, so 1E+3 prints as 1000. A NullField is returned
        // unchanged, without the symbol prefix.
        return value instanceof NullField ? value : new TextField(prefix + rounded.toPlainString());
    }
}
