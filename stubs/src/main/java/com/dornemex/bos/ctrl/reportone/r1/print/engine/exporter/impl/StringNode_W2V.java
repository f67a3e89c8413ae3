package com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.impl;

import com.dornemex.bos.ctrl.print.ui.component.IPainter;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.AR1PNode_W2V;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.view.R1PLabelCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.AbstractPrintWidgetText;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.IPrintWidget;

/**
 * Host stand-in: exports a text widget into a text box with its output text.
 */
public class StringNode_W2V extends AR1PNode_W2V {

    @Override
    protected IPainter createViewt(IPrintWidget node) {
        return new R1PLabelCell();
    }

    @Override
    protected void exportSpecial(IPrintWidget node, IPainter view) {
        ((R1PLabelCell) view).setText(((AbstractPrintWidgetText) node).getOutputText());
    }
}
