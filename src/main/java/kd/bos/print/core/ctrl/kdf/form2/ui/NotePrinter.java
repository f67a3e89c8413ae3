/*
 * Holds one printer control, created together with this object and returned by every getPrinter
 * call, so all callers share it.
 */
package kd.bos.print.core.ctrl.kdf.form2.ui;

import kd.bos.print.core.ctrl.print.KDPrinter;

/**
 * 套打的打印机：持有一个打印机控件，多个模板(跨单据打印)的任务都加到同一个控件里一起输出。
 */
public class NotePrinter {

    private final KDPrinter printer = new KDPrinter();

    public KDPrinter getPrinter() {
        return printer;
    }
}
