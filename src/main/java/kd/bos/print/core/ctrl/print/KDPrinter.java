/*
 * Holds the state of one print output: the paper sequence in ControlPrint, an optional watermark,
 * and an IOManager built with this printer so exporters can read both. clear() resets the sequence
 * and the watermark, while the IOManager stays bound to this instance.
 */
package kd.bos.print.core.ctrl.print;

import kd.bos.form.watermark.WaterMark;
import kd.bos.print.core.ctrl.print.control.ControlPrint;
import kd.bos.print.core.ctrl.print.io.IOManager;

/**
 * 打印机控件：要输出的纸张(ControlPrint)、水印，以及导出入口(IOManager)。
 */
public class KDPrinter {

    private final ControlPrint controlPrint = new ControlPrint();

    private final IOManager ioManager = new IOManager(this);

    private WaterMark waterMark;

    public ControlPrint getControlPrint() {
        return controlPrint;
    }

    public IOManager getIOManager() {
        return ioManager;
    }

    /**
     * 输出时每页加的水印；null 为不加。
     */
    public WaterMark getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(WaterMark waterMark) {
        this.waterMark = waterMark;
    }

    /**
     * 清空已加入的打印任务和水印，准备下一次输出。
     */
    public void clear() {
        controlPrint.clear();
        waterMark = null;
    }
}
