/*
 * Builds the Style a widget is laid out and painted with, from the widget's own Style and its map
 * of named properties. getStyle starts from the widget's attributes, or from empty attributes when
 * it has no Style, and runs each property through apply. apply looks the name up as a StyleKey,
 * converts the value with toInt, toColor, toFlag or toEnum, and sets the matching attribute. A new
 * Style is then built from those attributes. applyProperty does the same for one property and
 * hands back the Style it was given when nothing could be applied.
 */
package kd.bos.print.core.model.widget;

import java.awt.Color;
import java.util.Map;

import kd.bos.print.core.ctrl.kdf.util.style.LineStyle;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.StyleAttributes;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;

/**
 * Gives the style a widget is laid out and painted with: its own style (or the empty style) with
 * the properties set on it (see {@link StyleKey}) applied.
 */
public final class StyleAccess {

    /**
     * A static helper with no instances.
     */
    private StyleAccess() {
    }

    /**
     * Never null.
     */
    public static Style getStyle(AbstractPrintWidget widget) {
        Style style = widget.getStyle();
        Map<String, Object> properties = widget.getProperties();
        if (properties.isEmpty()) {
            // With no properties and no own Style, the widget gets the default style. With
            // properties it starts from the empty attributes instead (next line), which need not
            // be the same thing.
            return style == null ? emptyStyle() : style;
        }
        StyleAttributes sa = style == null ? Styles.getEmptySA() : style.getNewAttribute();
        // Properties are applied in the map's order. A property whose name or value cannot be used
        // is skipped quietly, because apply's false result is ignored here.
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            apply(sa, entry.getKey(), entry.getValue());
        }
        return Styles.getStyle(sa);
    }

    /**
     * The style with one property applied; the given style itself is not changed. An unknown
     * property or an unusable value leaves the style as it was.
     */
    static Style applyProperty(Style style, String name, Object value) {
        StyleKey key = StyleKey.fromKey(name);
        if (key == null) {
            return style;
        }
        StyleAttributes sa = style == null ? Styles.getEmptySA() : style.getNewAttribute();
        // On failure the Style passed in comes back as it is, and no new Style is built from the
        // attributes.
        if (!apply(sa, name, value)) {
            return style;
        }
        return Styles.getStyle(sa);
    }

    private static Style emptyStyle() {
        return Styles.getDefaultStyle();
    }

    private static boolean apply(StyleAttributes sa, String name, Object value) {
        StyleKey key = StyleKey.fromKey(name);
        // Rejecting null here lets every conversion below call value.toString() without a null
        // check.
        if (key == null || value == null) {
            return false;
        }
        switch (key) {
            case FONT_NAME:
                sa.setFontName(value.toString());
                return true;
            case FONT_SIZE:
                // Text is rounded and a Number is truncated, so "10.6" gives 11 but the Double
                // 10.6 gives 10.
                Integer size = toInt(value);
                if (size == null) {
                    return false;
                }
                sa.setFontSize(size);
                return true;
            case FONT_COLOR:
                Color fontColor = toColor(value);
                if (fontColor == null) {
                    return false;
                }
                sa.setFontColor(fontColor);
                return true;
            case BACKGROUND_COLOR:
                Color background = toColor(value);
                if (background == null) {
                    return false;
                }
                sa.setBackground(background);
                return true;
            case BOLD:
                // toFlag never fails, so these three keys always report success. Any text other
                // than the accepted words, such as "normal", turns the flag off.
                sa.setBold(toFlag(value, "bold"));
                return true;
            case ITALIC:
                sa.setItalic(toFlag(value, "italic"));
                return true;
            case UNDERLINE:
                sa.setUnderline(toFlag(value, "underline"));
                return true;
            case HOR_ALIGN:
                Styles.HorizontalAlignment horAlign = toEnum(Styles.HorizontalAlignment.class, value);
                if (horAlign == null) {
                    return false;
                }
                sa.setHorizontalAlign(horAlign);
                return true;
            case VER_ALIGN:
                // Other text is matched against the constant names in any case by toEnum, so
                // "MIDDLE" and "middle" both work.
                String verText = value.toString().trim();
                // CSS names the centre "middle"; "center" is taken as well.
                Styles.VerticalAlignment verAlign = "center".equalsIgnoreCase(verText)
                        ? Styles.VerticalAlignment.MIDDLE : toEnum(Styles.VerticalAlignment.class, value);
                if (verAlign == null) {
                    return false;
                }
                sa.setVerticalAlign(verAlign);
                return true;
            case BORDER_TOP_WIDTH:
                return borderWidth(sa, Styles.Position.TOP, value);
            case BORDER_BOTTOM_WIDTH:
                return borderWidth(sa, Styles.Position.BOTTOM, value);
            case BORDER_LEFT_WIDTH:
                return borderWidth(sa, Styles.Position.LEFT, value);
            case BORDER_RIGHT_WIDTH:
                return borderWidth(sa, Styles.Position.RIGHT, value);
            case BORDER_TOP_COLOR:
                return borderColor(sa, Styles.Position.TOP, value);
            case BORDER_BOTTOM_COLOR:
                return borderColor(sa, Styles.Position.BOTTOM, value);
            case BORDER_LEFT_COLOR:
                return borderColor(sa, Styles.Position.LEFT, value);
            case BORDER_RIGHT_COLOR:
                return borderColor(sa, Styles.Position.RIGHT, value);
            // Reached only by a StyleKey constant not listed above.
            default:
                return false;
        }
    }

    /**
     * A width of 0 (or less) removes the border line of that side; 1, 2 and 3 or more pixels give
     * the thin, medium and thick solid line.
     */
    private static boolean borderWidth(StyleAttributes sa, Styles.Position position, Object value) {
        Integer width = toInt(value);
        if (width == null) {
            return false;
        }
        LineStyle lineStyle;
        // Examples: 0 or -3 removes the line, "2.4" rounds to 2 and gives the medium line, and 7
        // gives the thick line.
        if (width <= 0) {
            lineStyle = LineStyle.NULL_LINE;
        } else if (width == 1) {
            lineStyle = LineStyle.SOLID_THIN;
        } else if (width == 2) {
            lineStyle = LineStyle.SOLID_MEDIUM;
        } else {
            lineStyle = LineStyle.SOLID_THICK;
        }
        sa.setBorderLineStyle(position, lineStyle);
        return true;
    }

    /**
     * A Boolean as it is; text is true for "true", "1" or the CSS word (such as "bold").
     */
    private static boolean toFlag(Object value, String cssWord) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero int part counts as true, so 0.5 truncates to 0 and gives false.
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        // For example, "700" is false because only "1", "true" or the CSS word count.
        return "true".equalsIgnoreCase(text) || "1".equals(text) || cssWord.equalsIgnoreCase(text);
    }

    /**
     * The constant itself, or the constant named by the text in any case; null otherwise.
     */
    private static <E extends Enum<E>> E toEnum(Class<E> type, Object value) {
        // A value that is already of the enum type is returned without a name lookup.
        if (type.isInstance(value)) {
            return type.cast(value);
        }
        String text = value.toString().trim();
        for (E constant : type.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(text)) {
                return constant;
            }
        }
        return null;
    }

    private static boolean borderColor(StyleAttributes sa, Styles.Position position, Object value) {
        Color color = toColor(value);
        if (color == null) {
            return false;
        }
        sa.setBorderColor(position, color);
        return true;
    }

    /**
     * The value must not be null. apply checks for null before calling this, and borderWidth is
     * only reached through apply.
     */
    static Integer toInt(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return (int) Math.round(Double.parseDouble(value.toString().trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * A Color as it is; text as "#RGB", "#RRGGBB" or a number.
     */
    static Color toColor(Object value) {
        if (value instanceof Color) {
            return (Color) value;
        }
        if (value instanceof Number) {
            // The int is read as 0xRRGGBB and the colour is opaque, so 0xFF0000 gives red.
            return new Color(((Number) value).intValue());
        }
        String text = value.toString().trim();
        // For example, "#f0a" becomes "#ff00aa".
        if (text.startsWith("#") && text.length() == 4) {
            // #RGB stands for #RRGGBB
            StringBuilder sb = new StringBuilder("#");
            for (int i = 1; i < 4; i++) {
                sb.append(text.charAt(i)).append(text.charAt(i));
            }
            text = sb.toString();
        }
        try {
            // Color.decode reads the text as Integer.decode does ("#", "0x" or plain decimal). A
            // colour word such as "red" fails to parse and gives null.
            return Color.decode(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
