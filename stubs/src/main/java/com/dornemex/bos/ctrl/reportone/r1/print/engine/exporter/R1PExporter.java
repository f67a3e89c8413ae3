package com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter;

import java.util.ArrayList;
import java.util.List;

import com.dornemex.bos.ctrl.print.ui.component.IPainter;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.IPrintWidget;

/**
 * Host stand-in: exports widgets to painters, each with a new instance of the exporter class the
 * widget names.
 */
public class R1PExporter {

    public IPainter export(IPrintWidget widget) {
        AR1PNode_W2V w2v;
        try {
            w2v = (AR1PNode_W2V) Class.forName(widget.getExporterName()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IllegalStateException("no print exporter " + widget.getExporterName(), e);
        }
        w2v.setExporter(this);
        w2v.setNode(widget);
        return w2v.exporting();
    }

    public List<IPainter> export(List<IPrintWidget> widgets) {
        List<IPainter> painters = new ArrayList<>(widgets.size());
        for (IPrintWidget w : widgets) {
            painters.add(export(w));
        }
        return painters;
    }
}
