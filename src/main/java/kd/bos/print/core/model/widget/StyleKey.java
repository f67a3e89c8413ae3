package kd.bos.print.core.model.widget;

/**
 * Style properties a plug-in may set on a widget or cell. The key is the property name the
 * widget stores the value under; {@link StyleAccess#getStyle} applies it to the widget's style.
 * <p>
 * Values: sizes and widths are numbers (font size in points, border width in pixels, 0 removes
 * the border); colours are java.awt.Color or "#RRGGBB" text; BOLD, ITALIC and UNDERLINE take a
 * Boolean; HOR_ALIGN takes "left", "center" or "right" and VER_ALIGN "top", "middle" or "bottom"
 * (or the Styles alignment constants).
 */
public enum StyleKey {

    FONT_NAME("font-family"),
    FONT_SIZE("font-size"),
    FONT_COLOR("color"),
    BACKGROUND_COLOR("background-color"),
    BOLD("font-weight"),
    ITALIC("font-style"),
    UNDERLINE("text-decoration"),
    HOR_ALIGN("text-align"),
    VER_ALIGN("vertical-align"),
    BORDER_TOP_WIDTH("border-top-width"),
    BORDER_BOTTOM_WIDTH("border-bottom-width"),
    BORDER_LEFT_WIDTH("border-left-width"),
    BORDER_RIGHT_WIDTH("border-right-width"),
    BORDER_TOP_COLOR("border-top-color"),
    BORDER_BOTTOM_COLOR("border-bottom-color"),
    BORDER_LEFT_COLOR("border-left-color"),
    BORDER_RIGHT_COLOR("border-right-color");

    private final String key;

    StyleKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * The constant with this property name, or null.
     */
    public static StyleKey fromKey(String key) {
        for (StyleKey styleKey : values()) {
            if (styleKey.key.equals(key)) {
                return styleKey;
            }
        }
        return null;
    }
}
