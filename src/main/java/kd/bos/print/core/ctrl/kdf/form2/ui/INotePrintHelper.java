package kd.bos.print.core.ctrl.kdf.form2.ui;

import kd.bos.print.core.ctrl.print.KDPrinter;
import kd.bos.print.core.ctrl.print.printjob.IPrintJob;
import kd.bos.print.core.execute.RuntimeModel;

/**
 * 把运行时模型排成打印任务的浏览器。
 */
public interface INotePrintHelper {

    /**
     * 跨单据打印：多个模板的任务输出到同一个打印机控件。
     */
    void setCrossPrint(boolean crossPrint);

    /**
     * 任务要加入的打印机控件。
     */
    void setPrinterCtrl(KDPrinter printer);

    /**
     * 按模型排出打印任务，并加入 setPrinterCtrl 给定的打印机控件(ControlPrint)，返回该任务。
     */
    IPrintJob createPrintJob(RuntimeModel model);
}
