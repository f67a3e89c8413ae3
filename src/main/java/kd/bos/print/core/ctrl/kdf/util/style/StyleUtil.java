package kd.bos.print.core.ctrl.kdf.util.style;

import com.dornemex.bos.ctrl.common.KDToolkit;

/**
 * 打印长度单位换算。lom 为 0.1 毫米(A4 纸宽 2100)，pt 为 1/72 英寸(PDF 的单位)，
 * 像素按 KDToolkit.getCurrentDpi() 换算。
 */
public final class StyleUtil {

    /**
     * 一英寸的 lom 数(25.4 毫米)。
     */
    public static final double LOM_PER_INCH = 254.0;

    private StyleUtil() {
    }

    public static double lomToPt(double lom) {
        return lom * 72.0 / LOM_PER_INCH;
    }

    public static double pixelToPt(long pixel) {
        return pixel * 72.0 / KDToolkit.getCurrentDpi();
    }

    /**
     * 像素换 lom，四舍五入到整数。
     */
    public static int pixelToLom(long pixel) {
        return (int) Math.round(pixel * LOM_PER_INCH / KDToolkit.getCurrentDpi());
    }

    /**
     * lom 换像素，四舍五入到整数。
     */
    public static int lomToPixel(double lom) {
        return (int) Math.round(lom * KDToolkit.getCurrentDpi() / LOM_PER_INCH);
    }
}
