package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.dornemex.bos.ctrl.common.variant.Variant;

/**
 * Host stand-in: a widget printing a text: its value (a Variant), the original value as text
 * (oriValue) and the output text made from the value by formatOutput with the widget's format
 * (a number pattern such as "#,##0.00", or a date pattern).
 */
public abstract class AbstractPrintWidgetText extends AbstractPrintWidget {

    private String oriValue;
    private Variant value;
    private String format;
    private String outputText = "";

    public String getOriValue() {
        return oriValue;
    }

    public void setOriValue(String oriValue) {
        this.oriValue = oriValue;
    }

    public Variant getValue() {
        return value;
    }

    public void setValue(Variant value) {
        this.value = value;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getOutputText() {
        return outputText;
    }

    public void setOutputText(String outputText) {
        this.outputText = outputText;
    }

    /** Makes the output text from the value and the format. */
    public void formatOutput() {
        Object v = value == null ? null : value.getValue();
        boolean hasFormat = format != null && !format.trim().isEmpty();
        if (v == null) {
            outputText = "";
        } else if (!value.isCanPrint()) {
            outputText = value.toString();
        } else if (v instanceof Number && hasFormat) {
            outputText = new DecimalFormat(format).format(v);
        } else if (v instanceof Date) {
            outputText = new SimpleDateFormat(hasFormat ? format : "yyyy-MM-dd").format((Date) v);
        } else if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            outputText = (d.scale() < 0 ? d.setScale(0) : d).toPlainString();
        } else {
            outputText = v.toString();
        }
    }
}
