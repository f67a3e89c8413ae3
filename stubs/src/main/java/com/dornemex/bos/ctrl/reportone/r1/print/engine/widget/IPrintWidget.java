package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget;

import java.awt.Rectangle;

/**
 * Host stand-in: an element of a runtime page with its values filled in, placed in 0.1 mm units
 * (LOM); an exporter (named by getExporterName) turns it into painters.
 */
public interface IPrintWidget {

    String getKey();

    Rectangle getRectangle();

    void setRectangle(Rectangle rectangle);

    StyleAccess getStyleAccess();

    /** Class name of the exporter (AR1PNode_W2V) for this widget. */
    String getExporterName();
}
