package kd.bos.print.core.model.ui.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import kd.bos.print.core.ctrl.kdf.util.style.Border;
import kd.bos.print.core.ctrl.kdf.util.style.LineStyle;
import kd.bos.print.core.ctrl.kdf.util.style.Rect;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;

/**
 * Draws the box parts of a cell style: its content area and its borders. All values are pixels.
 */
public final class StyleRender {

    private StyleRender() {
    }

    /**
     * The area left for content inside a box of the given size once the padding and the border
     * line widths are taken off, relative to the box's top-left corner. Width and height never go
     * below 0. A null style leaves the whole box.
     */
    public static Rectangle getContentBounds(int width, int height, Style style) {
        if (style == null) {
            return new Rectangle(0, 0, Math.max(width, 0), Math.max(height, 0));
        }
        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        Rect padding = style.getPadding();
        if (padding != null) {
            left += padding.getLeft();
            top += padding.getTop();
            right += padding.getRight();
            bottom += padding.getBottom();
        }
        left += getLineWidth(style, Styles.Position.LEFT);
        top += getLineWidth(style, Styles.Position.TOP);
        right += getLineWidth(style, Styles.Position.RIGHT);
        bottom += getLineWidth(style, Styles.Position.BOTTOM);
        return new Rectangle(left, top, Math.max(width - left - right, 0), Math.max(height - top - bottom, 0));
    }

    /**
     * Draws the four borders of the box (x, y, width, height) with the style's line widths and
     * colours, dashed or dotted lines included. A side with no border, or the null line, is not
     * drawn. The graphics keeps its
     * colour and stroke.
     */
    public static void drawBorders(int x, int y, int width, int height, Style style, Graphics g) {
        if (style == null || g == null) {
            return;
        }
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            drawBorder(g2d, style, Styles.Position.TOP, x, y, x + width, y);
            drawBorder(g2d, style, Styles.Position.BOTTOM, x, y + height, x + width, y + height);
            drawBorder(g2d, style, Styles.Position.LEFT, x, y, x, y + height);
            drawBorder(g2d, style, Styles.Position.RIGHT, x + width, y, x + width, y + height);
        } finally {
            g2d.dispose();
        }
    }

    private static void drawBorder(Graphics2D g2d, Style style, Styles.Position position, int x1, int y1, int x2, int y2) {
        if (!hasLine(style, position)) {
            return;
        }
        LineStyle lineStyle = style.getBorderLineStyle(position);
        Color color = style.getBorderColor(position);
        g2d.setColor(color == null ? Color.BLACK : color);
        Stroke stroke = lineStyle.getStroke();
        g2d.setStroke(stroke == null ? new BasicStroke(Math.max(lineStyle.getWidth(), 1)) : stroke);
        g2d.drawLine(x1, y1, x2, y2);
    }

    private static boolean hasLine(Style style, Styles.Position position) {
        Border border = style.getBorder(position);
        if (border != null && border.isNull()) {
            return false;
        }
        LineStyle lineStyle = style.getBorderLineStyle(position);
        return lineStyle != null && !lineStyle.isNull();
    }

    private static int getLineWidth(Style style, Styles.Position position) {
        if (!hasLine(style, position)) {
            return 0;
        }
        return Math.max(style.getBorderLineStyle(position).getWidth(), 0);
    }
}
