/*
 * Renders output whose total page count is known only at the end, writing papers to temporary PDF
 * files. On the compute thread, beforeQueue strips the total-page widgets from each paper and
 * records their positions in a PageNumRecord, keyed by file index and global page number. The base
 * class then queues and exports the paper. After a successful export, afterExport gives the record
 * and the final page total to PaperNumRender. On failure, abandonExport closes the open file.
 * afterExport and abandonExport each delete the task's temporary folder in a finally block.
 */
package kd.bos.print.core.execute.render;

import java.io.File;
import java.util.List;

import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.execute.ExecuteLife;
import kd.bos.print.core.execute.render.export.AbstractPrtExport;
import kd.bos.print.core.execute.render.export.DiskPdfExport;
import kd.bos.print.core.execute.render.painter.pwpainer.PaperPainter;
import kd.bos.print.core.execute.render.painter.pwpainer.pagenum.PageNumItem;
import kd.bos.print.core.execute.render.painter.pwpainer.pagenum.PageNumRecord;
import kd.bos.print.core.execute.render.painter.pwpainer.pagenum.PageNumUtil;
import kd.bos.print.core.execute.render.painter.pwpainer.pagenum.PaperNumRender;
import kd.bos.print.core.service.PrtAttach;

/**
 * 总页数要到输出完成才知道时的渲染：纸张先写成临时 PDF 文件，总页码控件不画，只记下每页上的位置；
 * 全部输出后由 PaperNumRender 把"第几页/共几页"补画到各文件上并存入附件服务。临时文件随后删除。
 */
public class DiskRenderCaptain extends RenderCaptain<PaperPainter> {

    /**
     * The compute thread writes this in beforeQueue and afterExport reads it later; its add and
     * get methods are synchronized.
     */
    private final PageNumRecord pageNumRecord = new PageNumRecord();

    public DiskRenderCaptain(ExecuteLife executeLife) {
        super(executeLife);
    }

    public PageNumRecord getPageNumRecord() {
        return pageNumRecord;
    }

    @Override
    protected AbstractPrtExport<PaperPainter> createExport() {
        return new DiskPdfExport();
    }

    /**
     * 从页面上摘下总页码控件，记下其位置
     */
    @Override
    protected void beforeQueue(PaperPainter painter, int pageIndex) {
        // This runs on the compute thread before the paper is offered to the queue, so the widgets
        // are removed before the consumer thread can export the paper.
        List<PageNumItem> items = PageNumUtil.removeTotalPageWidget(painter.getPaintObj());
        pageNumRecord.addPageNumItems(painter.getFileIndex(), pageIndex, items);
    }

    /**
     * 补画页码并把各文件存入附件服务(附件路径随之换成存储路径)，然后删除临时文件
     */
    @Override
    protected void afterExport(PrtAttach attach, int pageTotal) {
        try {
            new PaperNumRender(pageNumRecord, pageTotal, executeLife).render(attach);
        } finally {
            // Deletion sits in finally, so the temporary folder is removed even when page-number
            // rendering or storing throws.
            deleteTempFiles();
        }
    }

    /**
     * 失败时关闭未写完的文件并删除临时文件
     */
    @Override
    protected void abandonExport() {
        try {
            // There is an open file to end only if at least one paper was exported; an error from
            // ending it is logged so that deletion still runs.
            if (getExporter() != null && getExportCount() > 0) {
                getExporter().endOne();
            }
        } catch (RuntimeException e) {
            log.error(e);
        } finally {
            deleteTempFiles();
        }
    }

    /**
     * 删除本任务的临时文件夹(DiskPdfExport 写在 /temp/任务id/ 下)
     */
    private void deleteTempFiles() {
        String taskId = ExecuteContext.get().getTaskId();
        File folder = new File(File.separator + "temp" + File.separator + taskId);
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".pdf") && !file.delete()) {
                    log.info("临时文件删除失败：" + file.getPath());
                }
            }
        }
        if (folder.isDirectory() && !folder.delete()) {
            log.info("临时文件夹删除失败：" + folder.getPath());
        }
    }
}
