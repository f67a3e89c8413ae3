package com.dornemex.bos.ctrl.kdf.form2.ui;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.util.List;

import com.dornemex.bos.ctrl.print.KDPrinter;

/**
 * Host stand-in: prints runtime models through a printer control: initPrintCtrl readies the
 * printer (clearing it unless in cross print), createPrintJob adds a model's pages to it, and the
 * export methods do both and write the printer's pages.
 */
public interface INotePrintHelper {

    void setCrossPrint(boolean crossPrint);

    void setPrinterCtrl(KDPrinter printer);

    void initPrintCtrl(Object model);

    void createPrintJob(Object model);

    /** Extra settings of the print job; null for none. */
    void setCustomizePrintJobConfig(Object config);

    /** Writes the model's pages as PDF; the stream stays open. */
    void exportPDF(Object model, OutputStream out);

    /** The model's pages as pictures. */
    List<BufferedImage> exportJPG(Object model);
}
