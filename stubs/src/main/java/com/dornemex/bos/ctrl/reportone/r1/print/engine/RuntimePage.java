package com.dornemex.bos.ctrl.reportone.r1.print.engine;

import java.util.ArrayList;
import java.util.List;

import com.dornemex.bos.ctrl.reportone.r1.print.designer.model.PrintInfo;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.IPrintWidget;

/**
 * Host stand-in: one printed page of a runtime model: the page settings and its widgets with
 * their values.
 */
public class RuntimePage {

    private final PrintInfo printInfo;

    private final List<IPrintWidget> widgets = new ArrayList<>();

    public RuntimePage(PrintInfo printInfo) {
        this.printInfo = printInfo;
    }

    public PrintInfo getPrintInfo() {
        return printInfo;
    }

    public List<IPrintWidget> getWidgets() {
        return widgets;
    }
}
