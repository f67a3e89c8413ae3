package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget;

import java.awt.Rectangle;

/**
 * Host stand-in: what every widget has: its key, its rectangle (0.1 mm), its style and the
 * name of its exporter.
 */
public abstract class AbstractPrintWidget implements IPrintWidget {

    private String key;
    private Rectangle rectangle = new Rectangle();
    private StyleAccess styleAccess = new StyleAccess();
    private String exporterName;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public Rectangle getRectangle() {
        return rectangle;
    }

    @Override
    public void setRectangle(Rectangle rectangle) {
        this.rectangle = rectangle;
    }

    @Override
    public StyleAccess getStyleAccess() {
        return styleAccess;
    }

    public void setStyleAccess(StyleAccess styleAccess) {
        this.styleAccess = styleAccess;
    }

    @Override
    public String getExporterName() {
        return exporterName;
    }

    public void setExporterName(String exporterName) {
        this.exporterName = exporterName;
    }
}
