/*
 * Mutable style settings that copy() duplicates and that equals and hashCode compare by value.
 * Setters normalise their input: a blank font name, a non-positive size, or a null colour or
 * alignment falls back to its default, and a null padding becomes Rect.EMPTY. Border sides are
 * stored sparsely in two EnumMaps, and a default line style or colour is removed rather than
 * stored. The getters then fill in NULL_LINE and black, so instances that reach the same visible
 * borders by different routes compare equal.
 */
package kd.bos.print.core.ctrl.kdf.util.style;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * 一组可修改的样式属性，用 Styles.getStyle 换成不可变的 Style。
 * 字号和行距、字距以磅计，补白与线宽以像素计。
 */
public class StyleAttributes implements Serializable, Cloneable {

    private static final long serialVersionUID = 6630209813584123520L;

    public static final String DEFAULT_FONT_NAME = "宋体";
    public static final int DEFAULT_FONT_SIZE = 10;

    private String fontName = DEFAULT_FONT_NAME;
    private int fontSize = DEFAULT_FONT_SIZE;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private boolean strikeThrough;
    /**
     * 直接指定的绘制字体；为 null 时按字体名、字号和粗斜体生成。
     */
    private Font font;
    private Color fontColor = Color.BLACK;
    /**
     * 背景色；null 为透明。
     */
    private Color background;
    private Styles.HorizontalAlignment horizontalAlign = Styles.HorizontalAlignment.LEFT;
    private Styles.VerticalAlignment verticalAlign = Styles.VerticalAlignment.TOP;
    private boolean wrapText;
    /**
     * Zero by default; the setter does no checks, so negative values are stored as given, as they
     * are for wordspacing.
     */
    private float linespacing;
    private float wordspacing;
    /**
     * Rect is immutable, so copy() can share the instance.
     */
    private Rect padding = Rect.EMPTY;
    /**
     * Holds only the sides that have a visible line; a missing side means NULL_LINE.
     */
    private EnumMap<Styles.Position, LineStyle> borderLineStyles = new EnumMap<>(Styles.Position.class);
    /**
     * Holds only the sides whose colour is not black; a missing side means black.
     */
    private EnumMap<Styles.Position, Color> borderColors = new EnumMap<>(Styles.Position.class);

    public StyleAttributes() {
    }

    /**
     * 深复制。
     */
    public StyleAttributes copy() {
        // Other fields are shared by reference; the two border maps are the only mutable parts and
        // are copied, so border changes on the copy do not reach the original.
        StyleAttributes sa = new StyleAttributes();
        sa.fontName = fontName;
        sa.fontSize = fontSize;
        sa.bold = bold;
        sa.italic = italic;
        sa.underline = underline;
        sa.strikeThrough = strikeThrough;
        sa.font = font;
        sa.fontColor = fontColor;
        sa.background = background;
        sa.horizontalAlign = horizontalAlign;
        sa.verticalAlign = verticalAlign;
        sa.wrapText = wrapText;
        sa.linespacing = linespacing;
        sa.wordspacing = wordspacing;
        sa.padding = padding;
        sa.borderLineStyles = new EnumMap<>(borderLineStyles);
        sa.borderColors = new EnumMap<>(borderColors);
        return sa;
    }

    /**
     * Bypasses Object.clone and returns copy(), so the border maps are never shared between
     * original and clone.
     */
    @Override
    public StyleAttributes clone() {
        return copy();
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        // A blank name such as "  " falls back to DEFAULT_FONT_NAME; a non-blank name is stored
        // untrimmed.
        this.fontName = fontName == null || fontName.trim().isEmpty() ? DEFAULT_FONT_NAME : fontName;
    }

    /**
     * 字号，磅。
     */
    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        // Zero or negative sizes fall back to DEFAULT_FONT_SIZE, so setFontSize(0) leaves 10
        // points.
        this.fontSize = fontSize > 0 ? fontSize : DEFAULT_FONT_SIZE;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public boolean isStrikeThrough() {
        return strikeThrough;
    }

    public void setStrikeThrough(boolean strikeThrough) {
        this.strikeThrough = strikeThrough;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font font) {
        // Null clears the override, and Style.getFont then builds the font from name, style and
        // size.
        this.font = font;
    }

    public Color getFontColor() {
        return fontColor;
    }

    public void setFontColor(Color fontColor) {
        this.fontColor = fontColor == null ? Color.BLACK : fontColor;
    }

    public Color getBackground() {
        return background;
    }

    public void setBackground(Color background) {
        // Unlike the font colour, null is kept here rather than replaced with a default.
        this.background = background;
    }

    public Styles.HorizontalAlignment getHorizontalAlign() {
        return horizontalAlign;
    }

    public void setHorizontalAlign(Styles.HorizontalAlignment horizontalAlign) {
        this.horizontalAlign = horizontalAlign == null ? Styles.HorizontalAlignment.LEFT : horizontalAlign;
    }

    public Styles.VerticalAlignment getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(Styles.VerticalAlignment verticalAlign) {
        this.verticalAlign = verticalAlign == null ? Styles.VerticalAlignment.TOP : verticalAlign;
    }

    public boolean isWrapText() {
        return wrapText;
    }

    public void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
    }

    /**
     * 行距，磅。
     */
    public float getLinespacing() {
        return linespacing;
    }

    public void setLinespacing(float linespacing) {
        this.linespacing = linespacing;
    }

    /**
     * 字距，磅。
     */
    public float getWordspacing() {
        return wordspacing;
    }

    public void setWordspacing(float wordspacing) {
        this.wordspacing = wordspacing;
    }

    public Rect getPadding() {
        return padding;
    }

    public void setPadding(Rect padding) {
        this.padding = padding == null ? Rect.EMPTY : padding;
    }

    /**
     * 某边的线型；未设为 LineStyle.NULL_LINE。
     */
    public LineStyle getBorderLineStyle(Styles.Position position) {
        LineStyle ls = borderLineStyles.get(position);
        return ls == null ? LineStyle.NULL_LINE : ls;
    }

    public void setBorderLineStyle(Styles.Position position, LineStyle lineStyle) {
        // Removing instead of storing NULL_LINE keeps the map canonical, so equals and hashCode
        // treat unset and explicitly cleared sides alike.
        if (lineStyle == null || lineStyle == LineStyle.NULL_LINE) {
            borderLineStyles.remove(position);
        } else {
            borderLineStyles.put(position, lineStyle);
        }
    }

    /**
     * 某边的线色；未设为黑色。
     */
    public Color getBorderColor(Styles.Position position) {
        Color c = borderColors.get(position);
        return c == null ? Color.BLACK : c;
    }

    public void setBorderColor(Styles.Position position, Color color) {
        // Color.equals compares RGB and alpha, so new Color(0,0,0) also counts as black and is
        // removed.
        if (color == null || Color.BLACK.equals(color)) {
            borderColors.remove(position);
        } else {
            borderColors.put(position, color);
        }
    }

    /**
     * 按边框所在的边设置其线型与颜色。
     */
    public void setBorder(Border border) {
        // A border with no position has no side to go to and is ignored.
        if (border == null || border.getPosition() == null) {
            return;
        }
        setBorderLineStyle(border.getPosition(), border.getLineStyle());
        setBorderColor(border.getPosition(), border.getColor());
    }

    public Border getBorder(Styles.Position position) {
        // Builds a new Border on each call; a side that was never set yields NULL_LINE and black.
        return new Border(position, getBorderLineStyle(position), getBorderColor(position));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof StyleAttributes)) {
            return false;
        }
        StyleAttributes o = (StyleAttributes) obj;
        // Floats are compared with Float.compare, so NaN equals NaN and 0.0 differs from -0.0,
        // which matches how Objects.hash hashes the boxed values.
        return fontSize == o.fontSize && bold == o.bold && italic == o.italic && underline == o.underline
                && strikeThrough == o.strikeThrough && wrapText == o.wrapText
                && Float.compare(linespacing, o.linespacing) == 0 && Float.compare(wordspacing, o.wordspacing) == 0
                && Objects.equals(fontName, o.fontName) && Objects.equals(font, o.font)
                && Objects.equals(fontColor, o.fontColor) && Objects.equals(background, o.background)
                && horizontalAlign == o.horizontalAlign && verticalAlign == o.verticalAlign
                && Objects.equals(padding, o.padding) && sameMap(borderLineStyles, o.borderLineStyles)
                && sameMap(borderColors, o.borderColors);
    }

    private static boolean sameMap(Map<?, ?> a, Map<?, ?> b) {
        // EnumMap equality compares entries, which holds for styles because both maps keep only
        // non-default values.
        return a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal attributes give equal hashes.
        return Objects.hash(fontName, fontSize, bold, italic, underline, strikeThrough, font, fontColor, background,
                horizontalAlign, verticalAlign, wrapText, linespacing, wordspacing, padding, borderLineStyles,
                borderColors);
    }
}
