package com.dornemex.bos.ctrl.print.io;

import java.awt.Color;
import java.io.OutputStream;
import java.util.List;

import com.dornemex.bos.ctrl.print.ui.component.ImageCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.view.R1PLabelCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;
import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Host stand-in: writes laid-out pages as PDF with iText: backgrounds, borders, texts in the
 * print fonts (embedded), pictures, and the watermark text across each page.
 */
class PdfPageWriter {

    void write(String name, List<IOManager.PlacedPage> pages, String watermark, OutputStream out) {
        Document doc = new Document();
        try {
            PdfWriter writer = PdfWriter.getInstance(doc, out);
            writer.setCloseStream(false);
            if (name != null) {
                doc.addTitle(name);
            }
            if (pages.isEmpty()) {
                doc.setPageSize(PageSize.A4);
                doc.open();
                writer.setPageEmpty(false);
            }
            for (int i = 0; i < pages.size(); i++) {
                IOManager.PlacedPage page = pages.get(i);
                doc.setPageSize(new Rectangle(page.width, page.height));
                doc.setMargins(0, 0, 0, 0);
                if (i == 0) {
                    doc.open();
                } else {
                    doc.newPage();
                }
                writer.setPageEmpty(false);
                PdfContentByte cb = writer.getDirectContent();
                for (IOManager.Placed box : page.boxes) {
                    draw(cb, box, page.height);
                }
                if (watermark != null) {
                    watermark(cb, watermark, page.width, page.height);
                }
            }
            doc.close();
        } catch (Exception e) {
            throw new IllegalStateException("打印：生成PDF失败 " + e.getMessage(), e);
        }
    }

    private void draw(PdfContentByte cb, IOManager.Placed b, float pageH) throws Exception {
        StyleAccess s = b.painter.getStyle();
        float x = b.x;
        float y = pageH - b.y - b.h;
        Color back = PrintFonts.color(s.backColor, null);
        if (back != null) {
            cb.setColorFill(back);
            cb.rectangle(x, y, b.w, b.h);
            cb.fill();
        }
        if (b.painter instanceof R1PLabelCell) {
            text(cb, (R1PLabelCell) b.painter, x, y, b.w, b.h);
        } else if (b.painter instanceof ImageCell) {
            ImageCell cell = (ImageCell) b.painter;
            java.awt.Image img = cell.getPainterView().getPaintImage(cell);
            if (img != null) {
                com.lowagie.text.Image pdfImg = com.lowagie.text.Image.getInstance(img, null);
                float[] r = JpgPageWriter.fit(cell.getScale(), img.getWidth(null), img.getHeight(null), b.w, b.h);
                pdfImg.scaleAbsolute(r[2], r[3]);
                pdfImg.setAbsolutePosition(x + r[0], y + b.h - r[1] - r[3]);
                cb.addImage(pdfImg);
            }
        }
        cb.setLineWidth(0.5f);
        cb.setColorStroke(Color.BLACK);
        if (Boolean.TRUE.equals(s.borderLeft)) {
            line(cb, x, y, x, y + b.h);
        }
        if (Boolean.TRUE.equals(s.borderRight)) {
            line(cb, x + b.w, y, x + b.w, y + b.h);
        }
        if (Boolean.TRUE.equals(s.borderTop)) {
            line(cb, x, y + b.h, x + b.w, y + b.h);
        }
        if (Boolean.TRUE.equals(s.borderBottom)) {
            line(cb, x, y, x + b.w, y);
        }
    }

    private static void line(PdfContentByte cb, float x1, float y1, float x2, float y2) {
        cb.moveTo(x1, y1);
        cb.lineTo(x2, y2);
        cb.stroke();
    }

    private void text(PdfContentByte cb, R1PLabelCell label, float x, float y, float w, float h) {
        String text = label.getText();
        if (text.isEmpty()) {
            return;
        }
        StyleAccess s = label.getStyle();
        BaseFont bf = PrintFonts.pdfFont(s.fontName);
        float size = PrintFonts.size(s);
        float pad = 1.5f;
        List<String> lines = PrintFonts.lines(text, Boolean.TRUE.equals(s.wrapText), w - 2 * pad,
                t -> bf.getWidthPoint(t, size));
        if (Boolean.TRUE.equals(s.shrink)) {
            float widest = 0;
            for (String l : lines) {
                widest = Math.max(widest, bf.getWidthPoint(l, size));
            }
            if (widest > w - 2 * pad && widest > 0) {
                float shrunk = size * (w - 2 * pad) / widest;
                drawLines(cb, bf, shrunk, lines, label, x, y, w, h, pad);
                return;
            }
        }
        drawLines(cb, bf, size, lines, label, x, y, w, h, pad);
    }

    private void drawLines(PdfContentByte cb, BaseFont bf, float size, List<String> lines, R1PLabelCell label, float x,
            float y, float w, float h, float pad) {
        StyleAccess s = label.getStyle();
        float lineH = size * 1.2f;
        float blockH = lineH * lines.size();
        String va = s.verAlign == null ? "middle" : s.verAlign;
        float top;
        if ("top".equals(va)) {
            top = y + h - pad;
        } else if ("bottom".equals(va)) {
            top = y + pad + blockH;
        } else {
            top = y + (h + blockH) / 2;
        }
        String ha = label.getAlignment();
        int align = "center".equals(ha) ? Element.ALIGN_CENTER : "right".equals(ha) ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT;
        float ax = align == Element.ALIGN_CENTER ? x + w / 2 : align == Element.ALIGN_RIGHT ? x + w - pad : x + pad;
        cb.saveState();
        cb.rectangle(x, y, w, h);
        cb.clip();
        cb.newPath();
        Color fore = PrintFonts.color(s.foreColor, Color.BLACK);
        cb.setColorFill(fore);
        cb.setColorStroke(fore);
        boolean bold = PrintFonts.bold(s);
        for (int i = 0; i < lines.size(); i++) {
            float baseline = top - lineH * (i + 1) + (lineH - size) / 2 + size * 0.2f;
            cb.beginText();
            if (bold) {
                cb.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_FILL_STROKE);
                cb.setLineWidth(size / 30f);
            }
            cb.setFontAndSize(bf, size);
            cb.showTextAligned(align, lines.get(i), ax, baseline, 0);
            cb.endText();
            if (Boolean.TRUE.equals(s.underLine)) {
                float tw = bf.getWidthPoint(lines.get(i), size);
                float lx = align == Element.ALIGN_CENTER ? ax - tw / 2 : align == Element.ALIGN_RIGHT ? ax - tw : ax;
                cb.setLineWidth(0.5f);
                line(cb, lx, baseline - 1.5f, lx + tw, baseline - 1.5f);
            }
        }
        cb.restoreState();
    }

    private void watermark(PdfContentByte cb, String text, float w, float h) {
        BaseFont bf = PrintFonts.pdfFont(null);
        cb.saveState();
        PdfGState gs = new PdfGState();
        gs.setFillOpacity(0.25f);
        cb.setGState(gs);
        cb.setColorFill(Color.GRAY);
        cb.beginText();
        cb.setFontAndSize(bf, 36);
        for (float yy = h / 6; yy < h; yy += h / 3) {
            for (float xx = w / 4; xx < w; xx += w / 2) {
                cb.showTextAligned(Element.ALIGN_CENTER, text, xx, yy, 30);
            }
        }
        cb.endText();
        cb.restoreState();
    }
}
