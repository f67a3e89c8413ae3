package com.dornemex.bos.ctrl.print;

import java.util.ArrayList;
import java.util.List;

import com.dornemex.bos.ctrl.print.io.IOManager;

import kd.bos.form.watermark.WaterMark;

/**
 * Host stand-in: the printer control: the pages printed so far (from one or several models)
 * and the watermark put on every page it writes.
 */
public class KDPrinter {

    private final List<PrintPage> pages = new ArrayList<>();

    private WaterMark waterMark;

    public void setWaterMark(WaterMark waterMark) {
        this.waterMark = waterMark;
    }

    public WaterMark getWaterMark() {
        return waterMark;
    }

    /** Forgets the pages collected so far. */
    public void clear() {
        pages.clear();
    }

    public void addPage(PrintPage page) {
        pages.add(page);
    }

    public List<PrintPage> getPages() {
        return pages;
    }

    /** Writes the collected pages. */
    public IOManager getIOManager() {
        return new IOManager(this);
    }
}
