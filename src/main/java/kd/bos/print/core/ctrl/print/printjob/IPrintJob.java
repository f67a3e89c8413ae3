package kd.bos.print.core.ctrl.print.printjob;

import kd.bos.print.core.model.ui.component.Paper;

/**
 * 一个打印任务：一个模板及其数据排出的一组纸张。打印控件(ControlPrint)按加入的先后
 * 把各任务的纸张接起来输出。
 */
public interface IPrintJob {

    /**
     * 任务设置。
     */
    PrintJobConfig getConfig();

    /**
     * 任务排出的纸张数。
     */
    int getPaperCount();

    /**
     * 第 index 张纸(从 0 起)；超出范围时为 null。
     */
    Paper getPaper(int index);
}
