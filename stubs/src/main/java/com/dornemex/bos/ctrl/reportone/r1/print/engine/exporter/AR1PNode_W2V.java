package com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter;

import java.awt.Rectangle;

import com.dornemex.bos.ctrl.print.ui.component.IPainter;
import com.dornemex.bos.ctrl.print.util.KDPrinterUtils;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.IPrintWidget;

/**
 * Host stand-in: turns one widget (the node) into a painter: exporting() makes the view
 * (createViewt), places and sizes it from the widget's rectangle (0.1 mm to points), gives it
 * the widget's style, then lets the subclass fill it (exportSpecial).
 */
public abstract class AR1PNode_W2V {

    private IPrintWidget node;

    private R1PExporter exporter;

    public void setNode(IPrintWidget node) {
        this.node = node;
    }

    public R1PExporter getExporter() {
        return exporter;
    }

    public void setExporter(R1PExporter exporter) {
        this.exporter = exporter;
    }

    public IPainter exporting() {
        IPainter view = createViewt(node);
        Rectangle r = node.getRectangle();
        if (r != null) {
            view.setPainterLocation((float) KDPrinterUtils.lomToPrintPoint(r.x), (float) KDPrinterUtils.lomToPrintPoint(r.y));
            view.setPainterSize((float) KDPrinterUtils.lomToPrintPoint(r.width),
                    (float) KDPrinterUtils.lomToPrintPoint(r.height));
        }
        if (node.getStyleAccess() != null) {
            view.setStyle(node.getStyleAccess());
        }
        exportSpecial(node, view);
        return view;
    }

    protected abstract IPainter createViewt(IPrintWidget node);

    protected abstract void exportSpecial(IPrintWidget node, IPainter view);
}
