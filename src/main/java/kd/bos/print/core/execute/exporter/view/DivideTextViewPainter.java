package kd.bos.print.core.execute.exporter.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;

import kd.bos.print.core.ctrl.kdf.util.style.LineStyle;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.model.ui.component.PainterInfo;
import kd.bos.print.core.model.ui.view.StyleRender;

/**
 * 分格文本(金额栏、分散字数)的视图：内容区按格数等分，文本每个字符占一格，右对齐
 * (最后一个字符在最后一格)，格中居中；需要时在格间画分隔线。字符多于格数时只画最后几个。
 */
public class DivideTextViewPainter extends AbstractViewPainter {

    private final String text;
    private final Style style;
    private final int cellCount;
    private final boolean showDivideLine;
    private final LineStyle lineStyle;
    private final Color lineColor;

    /**
     * @param cellCount 格数，不大于 0 时为文本长度
     */
    public DivideTextViewPainter(float x, float y, float width, float height, String text, Style style,
            int cellCount, boolean showDivideLine, LineStyle lineStyle, Color lineColor) {
        super(x, y, width, height);
        this.text = text == null ? "" : text;
        this.style = style;
        this.cellCount = cellCount > 0 ? cellCount : this.text.length();
        this.showDivideLine = showDivideLine;
        this.lineStyle = lineStyle == null ? LineStyle.SOLID_THIN : lineStyle;
        this.lineColor = lineColor == null ? Color.BLACK : lineColor;
    }

    @Override
    public void painting(Graphics2D g, PainterInfo painterInfo) {
        int w = Math.round(getWidth());
        int h = Math.round(getHeight());
        if (style != null && style.getBackground() != null) {
            Color old = g.getColor();
            g.setColor(style.getBackground());
            g.fillRect(0, 0, w, h);
            g.setColor(old);
        }
        Rectangle content = StyleRender.getContentBounds(w, h, style);
        if (cellCount > 0 && content.width > 0 && content.height > 0) {
            paintCells(g, content);
        }
        StyleRender.drawBorders(0, 0, w, h, style, g);
    }

    private void paintCells(Graphics2D g, Rectangle content) {
        double cellWidth = (double) content.width / cellCount;
        Graphics2D tg = (Graphics2D) g.create();
        try {
            if (style != null && style.getFont() != null) {
                tg.setFont(style.getFont());
            }
            Color color = style == null ? null : style.getFontColor();
            tg.setColor(color == null ? Color.BLACK : color);
            FontMetrics metrics = tg.getFontMetrics();
            int baseline = content.y + metrics.getAscent();
            if (style == null || style.getVerticalAlign() == Styles.VerticalAlignment.MIDDLE) {
                baseline = content.y + (content.height - metrics.getHeight()) / 2 + metrics.getAscent();
            } else if (style.getVerticalAlign() == Styles.VerticalAlignment.BOTTOM) {
                baseline = content.y + content.height - metrics.getDescent();
            }
            int first = Math.max(text.length() - cellCount, 0);
            int offset = cellCount - (text.length() - first);
            for (int i = first; i < text.length(); i++) {
                String ch = String.valueOf(text.charAt(i));
                int cell = offset + i - first;
                double cellX = content.x + cell * cellWidth;
                int chX = (int) Math.round(cellX + (cellWidth - metrics.stringWidth(ch)) / 2);
                tg.drawString(ch, chX, baseline);
            }
            if (showDivideLine && !lineStyle.isNull()) {
                tg.setColor(lineColor);
                Stroke stroke = lineStyle.getStroke();
                tg.setStroke(stroke == null ? new BasicStroke(Math.max(lineStyle.getWidth(), 1)) : stroke);
                for (int i = 1; i < cellCount; i++) {
                    int lineX = (int) Math.round(content.x + i * cellWidth);
                    tg.drawLine(lineX, content.y, lineX, content.y + content.height);
                }
            }
        } finally {
            tg.dispose();
        }
    }
}
