package com.dornemex.bos.ctrl.reportone.r1.print.browser;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.List;

import com.dornemex.bos.ctrl.kdf.form2.ui.INotePrintHelper;
import com.dornemex.bos.ctrl.print.KDPrinter;
import com.dornemex.bos.ctrl.print.PrintPage;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.RuntimeModel;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.RuntimePage;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.R1PExporter;

/**
 * Host stand-in: prints a runtime model: its pages are exported to painters (widget by widget,
 * through the exporters the widgets name) and handed to the printer control.
 */
public class R1PrintBrowser implements INotePrintHelper {

    private boolean crossPrint;

    private KDPrinter printerCtrl;

    @Override
    public void setCrossPrint(boolean crossPrint) {
        this.crossPrint = crossPrint;
    }

    @Override
    public void setPrinterCtrl(KDPrinter printer) {
        this.printerCtrl = printer;
    }

    @Override
    public void initPrintCtrl(Object model) {
        if (printerCtrl == null) {
            printerCtrl = new KDPrinter();
        }
        if (!crossPrint) {
            printerCtrl.clear();
        }
    }

    @Override
    public void createPrintJob(Object model) {
        RuntimeModel rm = (RuntimeModel) model;
        R1PExporter exporter = new R1PExporter();
        for (RuntimePage page : rm.createPages()) {
            printerCtrl.addPage(new PrintPage(page.getPrintInfo(), exporter.export(page.getWidgets())));
        }
    }

    @Override
    public void setCustomizePrintJobConfig(Object config) {
    }

    @Override
    public void exportPDF(Object model, OutputStream out) {
        initPrintCtrl(model);
        createPrintJob(model);
        printerCtrl.getIOManager().exportToPdf(((RuntimeModel) model).getPdfName(), out);
    }

    @Override
    public List<BufferedImage> exportJPG(Object model) {
        initPrintCtrl(model);
        createPrintJob(model);
        return printerCtrl.getIOManager().exportToJpg();
    }
}
