package kd.bos.print.core.ctrl.reportone.r1.common.designercore.util;

import com.dornemex.bos.ctrl.common.KDToolkit;

import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;

/**
 * 设计器的单位换算：像素按 KDToolkit.getCurrentDpi()，lom 为 0.1 毫米，磅为 1/72 英寸。
 */
public final class Util {

    private Util() {
    }

    /**
     * 像素换 lom，四舍五入。96 dpi 下 96 像素为 254。
     */
    public static int pixel2Lom(int pixel) {
        return StyleUtil.pixelToLom(pixel);
    }

    /**
     * 磅换像素，四舍五入。96 dpi 下 12 磅为 16 像素。
     */
    public static int pound2Pixel(int pound) {
        return (int) Math.round(pound * (double) KDToolkit.getCurrentDpi() / 72.0);
    }
}
