package com.dornemex.bos.ctrl.print.io;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.dornemex.bos.ctrl.print.KDPrinter;
import com.dornemex.bos.ctrl.print.PrintPage;
import com.dornemex.bos.ctrl.print.ui.component.Canvas;
import com.dornemex.bos.ctrl.print.ui.component.IPainter;
import com.dornemex.bos.ctrl.print.util.KDPrinterUtils;

import kd.bos.form.watermark.WaterMark;

/**
 * Host stand-in: writes a printer control's pages: PDF (iText), XLS (POI, all pages one under
 * the other on one sheet) or pictures (java.awt, 144 dpi). The streams stay open.
 */
public class IOManager {

    private final KDPrinter printer;

    public IOManager(KDPrinter printer) {
        this.printer = printer;
    }

    public void exportToPdf(String name, OutputStream out) {
        new PdfPageWriter().write(name, pages(), watermarkText(), out);
    }

    /** para: the export options (not used by this writer). */
    public void exportToXls(String name, OutputStream out, Map<String, Object> para) {
        new XlsPageWriter().write(name, pages(), watermarkText(), out);
    }

    public List<BufferedImage> exportToJpg() {
        return new JpgPageWriter().write(pages(), watermarkText());
    }

    private String watermarkText() {
        WaterMark wm = printer.getWaterMark();
        if (wm == null || !wm.isVisible() || wm.getText() == null || wm.getText().trim().isEmpty()) {
            return null;
        }
        return wm.getText();
    }

    private List<PlacedPage> pages() {
        List<PlacedPage> result = new ArrayList<>();
        for (PrintPage page : printer.getPages()) {
            PlacedPage pp = new PlacedPage();
            pp.width = pt(page.getPrintInfo().getWidth());
            pp.height = pt(page.getPrintInfo().getHeight());
            float left = pt(page.getPrintInfo().getMarginLeft());
            float top = pt(page.getPrintInfo().getMarginTop());
            for (IPainter p : page.getPainters()) {
                place(p, left, top, pp.boxes);
            }
            result.add(pp);
        }
        return result;
    }

    private static void place(IPainter p, float offX, float offY, List<Placed> out) {
        Placed box = new Placed(p, offX + p.getPainterX(), offY + p.getPainterY(), p.getPainterWidth(),
                p.getPainterHeight());
        out.add(box);
        if (p instanceof Canvas) {
            for (IPainter child : ((Canvas) p).getPainters()) {
                place(child, box.x, box.y, out);
            }
        }
    }

    private static float pt(int lom) {
        return (float) KDPrinterUtils.lomToPrintPoint(lom);
    }

    /** A page laid out in points: its size and every painter at its place on the page. */
    static class PlacedPage {
        float width;
        float height;
        final List<Placed> boxes = new ArrayList<>();
    }

    /** A painter at its place on the page (points, from the top left corner). */
    static class Placed {
        final IPainter painter;
        final float x;
        final float y;
        final float w;
        final float h;

        Placed(IPainter painter, float x, float y, float w, float h) {
            this.painter = painter;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }
    }
}
