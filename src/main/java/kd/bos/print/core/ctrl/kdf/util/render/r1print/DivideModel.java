/*
 * Mutable, serializable settings bean for divided text output. Its setters replace a null line
 * style with a thin solid line and a null colour with black, so getDivideLineStyle and
 * getDivideLineColor never return null.
 */
package kd.bos.print.core.ctrl.kdf.util.render.r1print;

import java.awt.Color;
import java.io.Serializable;

import kd.bos.print.core.ctrl.kdf.util.style.LineStyle;

/**
 * 文本"分散"输出(按字数分格，如金额的大写格)的选项：是否启用、是否在格间画分隔线，
 * 以及分隔线的线型和颜色。分几格由文本对象的 divideCharNums 给出。
 */
public class DivideModel implements Serializable {

    private static final long serialVersionUID = -4441706683311087113L;

    private boolean divide;

    private boolean showDivideLine;

    /**
     * These defaults match the setters' null fallbacks, so a new instance and one that was given
     * nulls report the same line style and colour.
     */
    private LineStyle divideLineStyle = LineStyle.SOLID_THIN;

    private Color divideLineColor = Color.BLACK;

    public DivideModel() {
    }

    public boolean isDivide() {
        return divide;
    }

    public void setDivide(boolean divide) {
        this.divide = divide;
    }

    public boolean isShowDivideLine() {
        return showDivideLine;
    }

    public void setShowDivideLine(boolean showDivideLine) {
        this.showDivideLine = showDivideLine;
    }

    public LineStyle getDivideLineStyle() {
        return divideLineStyle;
    }

    public void setDivideLineStyle(LineStyle divideLineStyle) {
        this.divideLineStyle = divideLineStyle == null ? LineStyle.SOLID_THIN : divideLineStyle;
    }

    public Color getDivideLineColor() {
        return divideLineColor;
    }

    public void setDivideLineColor(Color divideLineColor) {
        this.divideLineColor = divideLineColor == null ? Color.BLACK : divideLineColor;
    }
}
