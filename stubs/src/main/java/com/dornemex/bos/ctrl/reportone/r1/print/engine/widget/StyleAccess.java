package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget;

/**
 * Host stand-in: the text style and borders of a template element or a widget; unset values are
 * null. merge fills the unset values from another style; its mask has one 4-bit group per border
 * side (from the high group: left, right, top, bottom): a group with bit 2 set keeps that side out
 * of the merge.
 */
public class StyleAccess {

    public String fontName;
    public Integer fontSize;
    public Boolean bold;
    public Boolean italic;
    public Boolean underLine;
    public Boolean wrapText;
    public Boolean shrink;
    public String horAlign;
    public String verAlign;
    public String foreColor;
    public String backColor;
    public Boolean borderLeft;
    public Boolean borderRight;
    public Boolean borderTop;
    public Boolean borderBottom;

    public void merge(StyleAccess other, int mask) {
        if (other == null) {
            return;
        }
        fontName = fontName != null ? fontName : other.fontName;
        fontSize = fontSize != null ? fontSize : other.fontSize;
        bold = bold != null ? bold : other.bold;
        italic = italic != null ? italic : other.italic;
        underLine = underLine != null ? underLine : other.underLine;
        wrapText = wrapText != null ? wrapText : other.wrapText;
        shrink = shrink != null ? shrink : other.shrink;
        horAlign = horAlign != null ? horAlign : other.horAlign;
        verAlign = verAlign != null ? verAlign : other.verAlign;
        foreColor = foreColor != null ? foreColor : other.foreColor;
        backColor = backColor != null ? backColor : other.backColor;
        if (takes(mask, 3) && borderLeft == null) {
            borderLeft = other.borderLeft;
        }
        if (takes(mask, 2) && borderRight == null) {
            borderRight = other.borderRight;
        }
        if (takes(mask, 1) && borderTop == null) {
            borderTop = other.borderTop;
        }
        if (takes(mask, 0) && borderBottom == null) {
            borderBottom = other.borderBottom;
        }
    }

    private static boolean takes(int mask, int group) {
        int bits = (mask >> (group * 4)) & 0xF;
        return bits != 0 && (bits & 2) == 0;
    }

    public StyleAccess copy() {
        StyleAccess s = new StyleAccess();
        s.merge(this, 0x1111);
        return s;
    }
}
