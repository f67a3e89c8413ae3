/*
 * Sends each export request for its printer to a new exporter instance, so no exporter and its
 * file numbering is reused between exports.
 */
package kd.bos.print.core.ctrl.print.io;

import kd.bos.print.core.ctrl.print.KDPrinter;

/**
 * 打印机控件的导出入口。输出的文件存入附件服务，结果记在执行上下文的任务下。
 */
public class IOManager {

    private final KDPrinter printer;

    public IOManager(KDPrinter printer) {
        this.printer = printer;
    }

    /**
     * 导出为 PDF，每 500 页一个文件：name.pdf、name-1.pdf ...
     */
    public void exportToPdf(String name) {
        new PdfExport().export(name, printer);
    }

    /**
     * 导出为 Excel(xls)，每页一个工作表，每 500 页一个文件：name.xls、name-1.xls ...
     */
    public void exportToXls(String name) {
        new XlsExport().export(name, printer);
    }
}
