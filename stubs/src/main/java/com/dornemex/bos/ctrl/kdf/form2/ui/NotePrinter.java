package com.dornemex.bos.ctrl.kdf.form2.ui;

import com.dornemex.bos.ctrl.print.KDPrinter;

/**
 * Host stand-in: the old engine's printer: holds one printer control collecting pages.
 */
public class NotePrinter {

    private final KDPrinter printer = new KDPrinter();

    public KDPrinter getPrinter() {
        return printer;
    }
}
