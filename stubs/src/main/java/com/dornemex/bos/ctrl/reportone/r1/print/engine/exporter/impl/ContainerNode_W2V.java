package com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.impl;

import com.dornemex.bos.ctrl.print.ui.component.Canvas;
import com.dornemex.bos.ctrl.print.ui.component.IPainter;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.AR1PNode_W2V;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.IPrintWidget;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDataGridCell;

/**
 * Host stand-in: exports a grid cell holding widgets into a canvas of their painters.
 */
public class ContainerNode_W2V extends AR1PNode_W2V {

    @Override
    protected IPainter createViewt(IPrintWidget node) {
        return new Canvas();
    }

    @Override
    protected void exportSpecial(IPrintWidget node, IPainter view) {
        Canvas canvas = (Canvas) view;
        for (IPrintWidget child : ((PWDataGridCell) node).getChildren()) {
            canvas.addPainter(getExporter().export(child));
        }
    }
}
