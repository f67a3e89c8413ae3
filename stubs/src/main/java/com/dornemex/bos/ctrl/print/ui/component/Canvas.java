package com.dornemex.bos.ctrl.print.ui.component;

import java.util.ArrayList;
import java.util.List;

/**
 * Host stand-in: a painter holding other painters, placed relative to it.
 */
public class Canvas extends AbstractPainter {

    private final List<IPainter> painters = new ArrayList<>();

    public void addPainter(IPainter painter) {
        painters.add(painter);
    }

    public List<IPainter> getPainters() {
        return painters;
    }
}
