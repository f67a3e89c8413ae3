/*
 * Closed set of border line kinds: a private constructor and six public constants, each with a
 * name, a pixel width and an optional dash array. valueOf maps a name back to its constant, and
 * readResolve sends deserialized copies through it. getStroke turns a kind into an AWT stroke for
 * drawing and gives null for the no-line kind.
 */
package kd.bos.print.core.ctrl.kdf.util.style;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.io.Serializable;

/**
 * 边框线型：线宽(像素)与虚线样式。只有下面的几个常量实例，可以用 == 比较。
 */
public final class LineStyle implements Serializable {

    private static final long serialVersionUID = -7526035127713393806L;

    /**
     * 无线。
     */
    public static final LineStyle NULL_LINE = new LineStyle("null", 0, null);
    /**
     * 细实线。
     */
    public static final LineStyle SOLID_THIN = new LineStyle("solid", 1, null);
    /**
     * 中实线。
     */
    public static final LineStyle SOLID_MEDIUM = new LineStyle("medium", 2, null);
    /**
     * 粗实线。
     */
    public static final LineStyle SOLID_THICK = new LineStyle("thick", 3, null);
    /**
     * 虚线。
     */
    public static final LineStyle DASHED = new LineStyle("dashed", 1, new float[] { 4f, 2f });
    /**
     * 点线。
     */
    public static final LineStyle DOTTED = new LineStyle("dotted", 1, new float[] { 1f, 2f });

    /**
     * Search order for valueOf; the names are all distinct, so the order does not change the
     * result.
     */
    private static final LineStyle[] ALL = { NULL_LINE, SOLID_THIN, SOLID_MEDIUM, SOLID_THICK, DASHED, DOTTED };

    private final String name;
    private final int width;
    /**
     * On and off lengths in pixels for dashed kinds, null for solid ones; getStroke hands out only
     * a clone, so drawing code cannot change a constant.
     */
    private final float[] dash;

    private LineStyle(String name, int width, float[] dash) {
        this.name = name;
        this.width = width;
        this.dash = dash;
    }

    /**
     * 线宽，像素；无线为 0。
     */
    public int getWidth() {
        return width;
    }

    public String getName() {
        return name;
    }

    /**
     * Only NULL_LINE has width 0, so this is true for it alone among the constants.
     */
    public boolean isNull() {
        return width <= 0;
    }

    /**
     * 画这种线用的笔；无线时为 null。
     */
    public Stroke getStroke() {
        if (isNull()) {
            return null;
        }
        if (dash == null) {
            // Solid lines use BasicStroke's default cap, join and miter settings.
            return new BasicStroke(width);
        }
        // Miter limit 10 is BasicStroke's default, and a dash phase of 0 starts each line on a
        // drawn segment, so DASHED draws 4 pixels and then skips 2.
        return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, dash.clone(), 0f);
    }

    /**
     * 按名称取线型，名称见 getName()，不分大小写；未知或空为 NULL_LINE。
     */
    public static LineStyle valueOf(String name) {
        if (name != null) {
            for (LineStyle ls : ALL) {
                // The input is trimmed, so " Dashed " finds DASHED; an unknown name returns
                // NULL_LINE quietly instead of throwing.
                if (ls.name.equalsIgnoreCase(name.trim())) {
                    return ls;
                }
            }
        }
        return NULL_LINE;
    }

    /**
     * 反序列化后仍回到常量实例，保证 == 比较成立。
     */
    private Object readResolve() {
        // Looks up the constant by its serialized name; a name that matches no constant comes back
        // as NULL_LINE.
        return valueOf(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
