package kd.bos.print.core.model.ui.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.FontRenderContext;
import java.awt.font.TextAttribute;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.model.ui.component.IPainter;
import kd.bos.print.core.model.ui.component.PainterInfo;

/**
 * Paints a text label cell: its background, its text, wrapped to the content width as the text
 * runner measured it and aligned by the style, and its borders. Position and size are pixels.
 * <p>
 * Wrapped lines are cached per thread, keyed by font, width and text, because grids repeat the
 * same texts on every page; {@link #release()} clears the cache of the current thread once a job
 * is done.
 */
public class LabelCellViewPainter implements IPainter {

    private static final ThreadLocal<Map<String, List<String>>> LINE_CACHE = ThreadLocal.withInitial(HashMap::new);

    /**
     * Above this size the cache is emptied before it grows further.
     */
    private static final int MAX_CACHE_SIZE = 5000;

    private float x;
    private float y;
    private float width;
    private float height;
    private String text;
    private Style style;

    public LabelCellViewPainter(float x, float y, float width, float height, String text, Style style) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.text = text;
        this.style = style;
    }

    /**
     * 释放当前线程的排版缓存
     */
    public static void release() {
        LINE_CACHE.remove();
    }

    @Override
    public void beforePainting() {
        // Lines are wrapped when painting, with the metrics of the graphics painted on.
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Style getStyle() {
        return style;
    }

    @Override
    public void painting(Graphics2D g, PainterInfo painterInfo) {
        int w = Math.round(width);
        int h = Math.round(height);
        if (style != null && style.getBackground() != null) {
            Color old = g.getColor();
            g.setColor(style.getBackground());
            g.fillRect(0, 0, w, h);
            g.setColor(old);
        }
        if (text != null && !text.isEmpty() && style != null) {
            paintText(g, w, h);
        }
        StyleRender.drawBorders(0, 0, w, h, style, g);
    }

    private void paintText(Graphics2D g, int w, int h) {
        Rectangle content = StyleRender.getContentBounds(w, h, style);
        if (content.width <= 0 || content.height <= 0) {
            return;
        }
        Font font = style.getFont();
        Graphics2D tg = (Graphics2D) g.create(content.x, content.y, content.width, content.height);
        try {
            if (font != null) {
                tg.setFont(font);
            }
            Color color = style.getFontColor();
            tg.setColor(color == null ? Color.BLACK : color);
            FontMetrics metrics = tg.getFontMetrics();
            List<String> lines = wrap(text, metrics, content.width);
            int lineHeight = metrics.getHeight();
            int textHeight = lines.size() * lineHeight;
            int top = 0;
            // Text taller than the content area starts at the top whatever the alignment.
            if (textHeight < content.height) {
                if (style.getVerticalAlign() == Styles.VerticalAlignment.MIDDLE) {
                    top = (content.height - textHeight) / 2;
                } else if (style.getVerticalAlign() == Styles.VerticalAlignment.BOTTOM) {
                    top = content.height - textHeight;
                }
            }
            int baseline = top + metrics.getAscent();
            for (String line : lines) {
                // Lines below the content area are clipped away, so painting stops there.
                if (baseline - metrics.getAscent() >= content.height) {
                    break;
                }
                int lineWidth = metrics.stringWidth(line);
                int lx = 0;
                if (style.getHorizontalAlign() == Styles.HorizontalAlignment.CENTER) {
                    lx = (content.width - lineWidth) / 2;
                } else if (style.getHorizontalAlign() == Styles.HorizontalAlignment.RIGHT) {
                    lx = content.width - lineWidth;
                }
                if (lx < 0) {
                    lx = 0;
                }
                if (style.isUnderline() && !line.isEmpty()) {
                    AttributedString as = new AttributedString(line);
                    if (font != null) {
                        as.addAttribute(TextAttribute.FONT, font);
                    }
                    as.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
                    tg.drawString(as.getIterator(), lx, baseline);
                } else {
                    tg.drawString(line, lx, baseline);
                }
                baseline += lineHeight;
            }
        } finally {
            tg.dispose();
        }
    }

    /**
     * Breaks the text at "\n" and wherever the next character would pass the width. A character
     * wider than the width still gets a line of its own.
     */
    private static List<String> wrap(String text, FontMetrics metrics, int maxWidth) {
        Map<String, List<String>> cache = LINE_CACHE.get();
        Font keyFont = metrics.getFont();
        FontRenderContext frc = metrics.getFontRenderContext();
        String key = keyFont + "|" + keyFont.getSize2D() + "|" + keyFont.getTransform() + "|" + frc.getTransform()
                + "|" + frc.getAntiAliasingHint() + "|" + frc.getFractionalMetricsHint() + "|" + maxWidth + "|" + text;
        List<String> lines = cache.get(key);
        if (lines != null) {
            return lines;
        }
        lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\r') {
                continue;
            }
            if (c == '\n') {
                lines.add(line.toString());
                line.setLength(0);
                continue;
            }
            // The whole line is measured, as drawn, rather than summing character widths.
            if (line.length() > 0 && metrics.stringWidth(line.toString() + c) > maxWidth) {
                lines.add(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        lines.add(line.toString());
        if (cache.size() >= MAX_CACHE_SIZE) {
            cache.clear();
        }
        cache.put(key, lines);
        return lines;
    }
}
