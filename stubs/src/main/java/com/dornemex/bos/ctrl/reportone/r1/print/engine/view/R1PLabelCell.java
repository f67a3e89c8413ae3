package com.dornemex.bos.ctrl.reportone.r1.print.engine.view;

import com.dornemex.bos.ctrl.print.ui.component.AbstractPainter;

/**
 * Host stand-in: a text box on a page. With currency column support, a number is printed right
 * aligned when the style sets no alignment.
 */
public class R1PLabelCell extends AbstractPainter {

    private String text = "";
    private boolean currencyColumnSupport;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
    }

    public void setCurrencyColumnSupport(boolean currencyColumnSupport) {
        this.currencyColumnSupport = currencyColumnSupport;
    }

    /** The horizontal alignment to print with: left, center or right. */
    public String getAlignment() {
        String a = getStyle().horAlign;
        if (a != null && !a.isEmpty()) {
            return a;
        }
        if (currencyColumnSupport && text.matches("-?[\\d,]+(\\.\\d+)?")) {
            return "right";
        }
        return "left";
    }
}
