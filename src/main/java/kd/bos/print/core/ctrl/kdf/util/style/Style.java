/*
 * Read-only wrapper around one StyleAttributes. Every getter reads from it, so the wrapped
 * attributes must not change after wrapping, and changes are made on the copy that getNewAttribute
 * returns. It adds derived values: the AWT style bits, and a font built from name, style and size
 * that is cached on first use. Equality and hashing come from the attributes alone.
 */
package kd.bos.print.core.ctrl.kdf.util.style;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;

import com.dornemex.bos.ctrl.swing.KDFont;

/**
 * 不可变的样式：字体、颜色、对齐、行距字距、补白和四边边框。
 * 由 Styles.getStyle(StyleAttributes) 得到；修改时用 getNewAttribute() 取一份属性副本。
 */
public final class Style implements Serializable {

    private static final long serialVersionUID = -3525127566346446380L;

    /**
     * Stored exactly as passed to the constructor; every getter and equals read this one object.
     */
    private final StyleAttributes sa;

    /**
     * Lazy cache for getKDFont. It is transient, so it is rebuilt after deserialization, and
     * volatile, so a font built on one thread is fully visible on others. Two threads may each
     * build one on first use; either result is kept.
     */
    private transient volatile KDFont kdFont;

    Style(StyleAttributes sa) {
        this.sa = sa;
    }

    /**
     * 本样式属性的一份可修改副本。
     */
    public StyleAttributes getNewAttribute() {
        return sa.copy();
    }

    public LineStyle getBorderLineStyle(Styles.Position position) {
        return sa.getBorderLineStyle(position);
    }

    public Color getBorderColor(Styles.Position position) {
        return sa.getBorderColor(position);
    }

    public Border getBorder(Styles.Position position) {
        return sa.getBorder(position);
    }

    public Rect getPadding() {
        return sa.getPadding();
    }

    public String getFontName() {
        return sa.getFontName();
    }

    /**
     * 字号，磅。
     */
    public int getFontSize() {
        return sa.getFontSize();
    }

    public boolean isBold() {
        return sa.isBold();
    }

    public boolean isItalic() {
        return sa.isItalic();
    }

    public boolean isUnderline() {
        return sa.isUnderline();
    }

    public boolean isStrikeThrough() {
        return sa.isStrikeThrough();
    }

    /**
     * AWT 字体风格位：粗体 1，斜体 2。
     */
    public int getFontStyle() {
        // Bold italic gives Font.BOLD | Font.ITALIC = 3, and plain gives 0.
        return (sa.isBold() ? Font.BOLD : 0) | (sa.isItalic() ? Font.ITALIC : 0);
    }

    /**
     * 按字体名、风格和字号(磅)建的字体；getSize() 为磅值，绘制尺寸按屏幕 dpi 换算。
     */
    public KDFont getKDFont() {
        // Reads the field once into a local, so the null check and the return see the same value.
        KDFont f = kdFont;
        if (f == null) {
            f = new KDFont(sa.getFontName(), getFontStyle(), sa.getFontSize());
            kdFont = f;
        }
        return f;
    }

    /**
     * 绘制用的字体：直接指定过的字体，否则为 getKDFont()。
     */
    public Font getFont() {
        Font font = sa.getFont();
        return font != null ? font : getKDFont();
    }

    public Color getFontColor() {
        return sa.getFontColor();
    }

    /**
     * 背景色；null 为透明。
     */
    public Color getBackground() {
        return sa.getBackground();
    }

    public Styles.HorizontalAlignment getHorizontalAlign() {
        return sa.getHorizontalAlign();
    }

    public Styles.VerticalAlignment getVerticalAlign() {
        return sa.getVerticalAlign();
    }

    public boolean isWrapText() {
        return sa.isWrapText();
    }

    /**
     * 行距，磅。
     */
    public float getLinespacing() {
        return sa.getLinespacing();
    }

    /**
     * 字距，磅。
     */
    public float getWordspacing() {
        return sa.getWordspacing();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Equality ignores the cached font, which is derived from the attributes anyway.
        return obj instanceof Style && sa.equals(((Style) obj).sa);
    }

    @Override
    public int hashCode() {
        return sa.hashCode();
    }
}
