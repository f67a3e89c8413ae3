/*
 * Works out the resolution used to convert between pixels, points and millimetres, and does so
 * once per JVM. getCurrentDpi caches what readDpi finds. readDpi tries a positive print.dpi
 * setting first, then the screen, then falls back to 96.
 */
package com.dornemex.bos.ctrl.common;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

/**
 * 打印引擎的屏幕参数。界面坐标以像素计，getCurrentDpi() 给出像素与点(1/72英寸)、
 * 与毫米之间换算所用的分辨率。
 */
public final class KDToolkit {

    /**
     * 没有显示器(服务器上的打印)时使用的分辨率。
     */
    public static final int DEFAULT_DPI = 96;

    /**
     * 设置项：指定打印换算用的分辨率，优先于屏幕分辨率。
     */
    public static final String DPI_PROPERTY = "print.dpi";

    /**
     * Zero or below means not yet read. Two threads arriving before it is set may both call
     * readDpi, and each stores what it read.
     */
    private static volatile int currentDpi = -1;

    private KDToolkit() {
    }

    /**
     * 当前用于像素换算的 dpi：设置项 print.dpi；否则为屏幕分辨率；无显示器时为 96。
     * 取一次后缓存。
     */
    public static int getCurrentDpi() {
        int dpi = currentDpi;
        if (dpi <= 0) {
            dpi = readDpi();
            currentDpi = dpi;
        }
        return dpi;
    }

    private static int readDpi() {
        String setting = System.getProperty(DPI_PROPERTY);
        // A blank, non-numeric or non-positive setting such as "0" or "abc" is ignored, and the
        // screen is asked instead.
        if (setting != null && !setting.trim().isEmpty()) {
            try {
                int dpi = Integer.parseInt(setting.trim());
                if (dpi > 0) {
                    return dpi;
                }
            } catch (NumberFormatException e) {
                // 设置不是数字时按屏幕取
            }
        }
        if (GraphicsEnvironment.isHeadless()) {
            return DEFAULT_DPI;
        }
        try {
            int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
            return dpi > 0 ? dpi : DEFAULT_DPI;
        } catch (UnsupportedOperationException e) {
            // HeadlessException 也在此
            return DEFAULT_DPI;
        }
    }
}
