package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget;

import java.awt.Rectangle;

import com.dornemex.bos.ctrl.common.variant.Variant;

/**
 * Host stand-in: a picture widget: its value (a URL or path text, bytes or a Blob) and how it
 * fills its box (scale type: 0 keep proportions, 1 stretch, 2 natural size).
 */
public class PWPicture implements IPrintWidget {

    public static final int SCALE_FIT = 0;
    public static final int SCALE_STRETCH = 1;
    public static final int SCALE_ORIGINAL = 2;

    private String key;
    private Rectangle rectangle = new Rectangle();
    private StyleAccess styleAccess = new StyleAccess();
    private String exporterName;
    private Variant outputValue;
    private int scaleType;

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

    public Variant getOutputValue() {
        return outputValue;
    }

    public void setOutputValue(Variant outputValue) {
        this.outputValue = outputValue;
    }

    public int getScaleType() {
        return scaleType;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }
}
