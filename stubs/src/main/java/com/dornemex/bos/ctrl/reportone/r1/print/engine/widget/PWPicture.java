package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget;

import com.dornemex.bos.ctrl.common.variant.Variant;

/**
 * Host stand-in: a picture widget: its value (a URL or path text, bytes or a Blob) and how it
 * fills its box (scale type: 0 keep proportions, 1 stretch, 2 natural size).
 */
public class PWPicture extends AbstractPrintWidget {

    public static final int SCALE_FIT = 0;
    public static final int SCALE_STRETCH = 1;
    public static final int SCALE_ORIGINAL = 2;

    private Variant outputValue;
    private int scaleType;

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
