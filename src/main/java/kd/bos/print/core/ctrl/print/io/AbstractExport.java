package kd.bos.print.core.ctrl.print.io;

import kd.bos.print.core.ctrl.print.KDPrinter;

/**
 * 把打印机控件中的纸张导出成文件。
 */
public abstract class AbstractExport {

    /**
     * 导出 printer 中的全部纸张，fileName 为不带后缀的文件名(模板名)。
     */
    public abstract void export(String fileName, KDPrinter printer);

    /**
     * 开始一个输出文件。
     */
    public abstract void begin(String fileName, KDPrinter printer);

    /**
     * 输出结束(无论成败)后调用；打印任务不留临时文件，所以不做什么。
     */
    public void clearTempFile(KDPrinter printer) {
    }
}
