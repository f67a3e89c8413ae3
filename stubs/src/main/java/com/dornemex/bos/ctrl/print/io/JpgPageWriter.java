package com.dornemex.bos.ctrl.print.io;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import com.dornemex.bos.ctrl.print.ui.component.ImageCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.view.R1PLabelCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.PWPicture;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;

/**
 * Host stand-in: draws laid-out pages as pictures (RGB, 144 dpi) with java.awt, fonts through
 * KDFont, and the watermark text across each page.
 */
class JpgPageWriter {

    static final float SCALE = 2f;

    List<BufferedImage> write(List<IOManager.PlacedPage> pages, String watermark) {
        List<BufferedImage> images = new ArrayList<>();
        for (IOManager.PlacedPage page : pages) {
            BufferedImage img = new BufferedImage(Math.round(page.width * SCALE), Math.round(page.height * SCALE),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.scale(SCALE, SCALE);
            for (IOManager.Placed box : page.boxes) {
                draw(g, box);
            }
            if (watermark != null) {
                watermark(g, watermark, page.width, page.height);
            }
            g.dispose();
            images.add(img);
        }
        return images;
    }

    private void draw(Graphics2D g, IOManager.Placed b) {
        StyleAccess s = b.painter.getStyle();
        Color back = PrintFonts.color(s.backColor, null);
        if (back != null) {
            g.setColor(back);
            g.fill(new Rectangle2D.Float(b.x, b.y, b.w, b.h));
        }
        if (b.painter instanceof R1PLabelCell) {
            text(g, (R1PLabelCell) b.painter, b);
        } else if (b.painter instanceof ImageCell) {
            ImageCell cell = (ImageCell) b.painter;
            java.awt.Image img = cell.getPainterView().getPaintImage(cell);
            if (img != null) {
                float[] r = fit(cell.getScale(), img.getWidth(null), img.getHeight(null), b.w, b.h);
                g.drawImage(img, Math.round(b.x + r[0]), Math.round(b.y + r[1]), Math.round(r[2]), Math.round(r[3]), null);
            }
        }
        g.setColor(Color.BLACK);
        g.setStroke(new BasicStroke(0.5f));
        if (Boolean.TRUE.equals(s.borderLeft)) {
            g.draw(new Line2D.Float(b.x, b.y, b.x, b.y + b.h));
        }
        if (Boolean.TRUE.equals(s.borderRight)) {
            g.draw(new Line2D.Float(b.x + b.w, b.y, b.x + b.w, b.y + b.h));
        }
        if (Boolean.TRUE.equals(s.borderTop)) {
            g.draw(new Line2D.Float(b.x, b.y, b.x + b.w, b.y));
        }
        if (Boolean.TRUE.equals(s.borderBottom)) {
            g.draw(new Line2D.Float(b.x, b.y + b.h, b.x + b.w, b.y + b.h));
        }
    }

    private void text(Graphics2D g, R1PLabelCell label, IOManager.Placed b) {
        if (label.getText().isEmpty()) {
            return;
        }
        StyleAccess s = label.getStyle();
        g.setFont(PrintFonts.awtFont(s));
        FontMetrics fm = g.getFontMetrics();
        float pad = 1.5f;
        List<String> lines = PrintFonts.lines(label.getText(), Boolean.TRUE.equals(s.wrapText), b.w - 2 * pad,
                t -> (float) fm.getStringBounds(t, g).getWidth());
        float lineH = fm.getHeight();
        float blockH = lineH * lines.size();
        String va = s.verAlign == null ? "middle" : s.verAlign;
        float top = "top".equals(va) ? b.y + pad : "bottom".equals(va) ? b.y + b.h - pad - blockH : b.y + (b.h - blockH) / 2;
        Shape clip = g.getClip();
        g.clip(new Rectangle2D.Float(b.x, b.y, b.w, b.h));
        g.setColor(PrintFonts.color(s.foreColor, Color.BLACK));
        String ha = label.getAlignment();
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            float tw = (float) fm.getStringBounds(line, g).getWidth();
            float lx = "center".equals(ha) ? b.x + (b.w - tw) / 2 : "right".equals(ha) ? b.x + b.w - pad - tw : b.x + pad;
            float baseline = top + lineH * i + fm.getAscent();
            g.drawString(line, lx, baseline);
            if (Boolean.TRUE.equals(s.underLine)) {
                g.draw(new Line2D.Float(lx, baseline + 1.5f, lx + tw, baseline + 1.5f));
            }
        }
        g.setClip(clip);
    }

    private void watermark(Graphics2D g, String text, float w, float h) {
        Graphics2D wg = (Graphics2D) g.create();
        wg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.25f));
        wg.setColor(Color.GRAY);
        wg.setFont(PrintFonts.awtFont(new StyleAccess()).deriveFont(36f));
        FontMetrics fm = wg.getFontMetrics();
        for (float yy = h / 6; yy < h; yy += h / 3) {
            for (float xx = w / 4; xx < w; xx += w / 2) {
                Graphics2D t = (Graphics2D) wg.create();
                t.translate(xx, h - yy);
                t.rotate(-Math.PI / 6);
                t.drawString(text, -fm.stringWidth(text) / 2f, 0);
                t.dispose();
            }
        }
        wg.dispose();
    }

    /**
     * Where a picture goes in its box: {x, y, width, height} from the box's top left. Scale 0
     * keeps the proportions (centred), 1 stretches, 2 keeps the natural size (1 px = 0.75 pt).
     */
    static float[] fit(int scale, int iw, int ih, float w, float h) {
        if (iw <= 0 || ih <= 0 || scale == PWPicture.SCALE_STRETCH) {
            return new float[] {0, 0, w, h};
        }
        if (scale == PWPicture.SCALE_ORIGINAL) {
            return new float[] {0, 0, iw * 0.75f, ih * 0.75f};
        }
        float r = Math.min(w / iw, h / ih);
        float dw = iw * r;
        float dh = ih * r;
        return new float[] {(w - dw) / 2, (h - dh) / 2, dw, dh};
    }
}
