package com.dornemex.bos.ctrl.print.util;

/**
 * Host stand-in: unit conversions of the old print engine.
 */
public final class KDPrinterUtils {

    private KDPrinterUtils() {
    }

    /** 0.1 mm units (LOM) to points (1/72 inch): 254 LOM are 72 points. */
    public static double lomToPrintPoint(int lom) {
        return lom * 72.0 / 254.0;
    }
}
