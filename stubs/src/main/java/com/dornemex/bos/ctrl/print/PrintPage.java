package com.dornemex.bos.ctrl.print;

import java.util.List;

import com.dornemex.bos.ctrl.print.ui.component.IPainter;
import com.dornemex.bos.ctrl.reportone.r1.print.designer.model.PrintInfo;

/**
 * Host stand-in: a page collected by a printer control: its settings and painters (placed
 * relative to the page margins).
 */
public class PrintPage {

    private final PrintInfo printInfo;

    private final List<IPainter> painters;

    public PrintPage(PrintInfo printInfo, List<IPainter> painters) {
        this.printInfo = printInfo;
        this.painters = painters;
    }

    public PrintInfo getPrintInfo() {
        return printInfo;
    }

    public List<IPainter> getPainters() {
        return painters;
    }
}
