/*
 * Coordinates a producer, the compute thread calling put and endWork, with a single consumer task
 * that is submitted to PrintJobPool on the first put. The two sides share the bounded queue, the
 * inputEnd flag and the success flags of ExecuteLife, and each side stops when the other side's
 * flag reports failure. Subclasses hook in at four points: createExport picks the exporter,
 * beforeQueue sees each paper on the compute thread, afterExport sees the attachment before it is
 * saved, and abandonExport cleans up after a failure.
 */
package kd.bos.print.core.execute.render;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ExecuteService;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.execute.ExecuteLife;
import kd.bos.print.core.execute.PrintJobPool;
import kd.bos.print.core.execute.render.export.AbstractPrtExport;
import kd.bos.print.core.execute.render.export.PdfPrtExport;
import kd.bos.print.core.execute.render.painter.APaperPainter;
import kd.bos.print.core.execute.render.painter.PaintContext;
import kd.bos.print.core.execute.render.painter.PainterFactory;
import kd.bos.print.core.execute.render.painter.share.ShareResource;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.bos.print.core.service.PrtAttach;

/**
 * 渲染调度：计算线程把排好的纸张 put 进有界队列，一个消费线程依次交给导出器画成 PDF。
 * <p>
 * put numbers the papers 1, 2, ... and puts paper n into file (n - 1) / 500 + 1, so every file holds
 * 500 pages (PaperNumRender reckons with the same number). endWork waits until the queue is drained
 * and throws when the consumer failed; finish ends the exporter, saves the result (PrtAttach) through
 * the attach service, fires the end-output plug-in event and releases the shared resources. finish
 * runs on success and failure alike; after a failure nothing is saved.
 *
 * @param <P> 纸张画板类型
 */
public class RenderCaptain<P extends APaperPainter> {

    /**
     * 每个 PDF 文件的页数
     */
    public static final int PAGES_PER_FILE = 500;

    /**
     * 队列中最多等待绘制的纸张数，满了计算线程等待
     */
    private static final int QUEUE_SIZE = 50;

    /**
     * Timeout for both offer and poll, so each side wakes at this interval to check the other
     * side's state instead of blocking indefinitely.
     */
    private static final long POLL_MILLIS = 500L;

    protected final Log log = LogFactory.getLog(getClass());

    protected final ExecuteLife executeLife;

    private final ExecuteContext executeContext;

    private final BlockingQueue<P> queue = new LinkedBlockingQueue<>(QUEUE_SIZE);

    private ShareResource shareResource;

    private AbstractPrtExport<P> exporter;

    /**
     * Stays null until the first put; startConsumer and waitConsumer treat null as "no consumer
     * started", as happens for a job with zero papers.
     */
    private Future<Object> consumer;

    /**
     * 不再有纸张放入
     */
    private volatile boolean inputEnd;

    /**
     * 已放入的纸张数，即最后一张的全局页码
     */
    private int pageCount;

    /**
     * 已画进 PDF 的纸张数(消费线程写)
     */
    private volatile int exportCount;

    /**
     * 消费线程的异常
     */
    private volatile Throwable consumeError;

    /**
     * Set before any other work in finish, so a later call returns even if the first call threw.
     */
    private boolean finished;

    public RenderCaptain(ExecuteLife executeLife) {
        this.executeLife = executeLife;
        // Captured on the constructing thread because the consumer runs on a pool thread, where
        // consume installs this same context.
        this.executeContext = ExecuteContext.get();
    }

    /**
     * 放入一张纸：编好页码与文件序号、设好绘制上下文后排队等待绘制。队列满时等待；
     * 消费线程已失败时直接丢弃(计算线程随后会停止)。
     */
    public void put(P painter) throws InterruptedException {
        // Checked first, so after the consumer has failed not even the page counter changes.
        if (!executeLife.isConsumeSuccess()) {
            return;
        }
        ShareResource share = getShareResource();
        pageCount++;
        // Example: page 500 gives 499 / 500 + 1 = 1 and page 501 gives 500 / 500 + 1 = 2, so the
        // file index changes right after every 500th page.
        painter.setFileIndex((pageCount - 1) / PAGES_PER_FILE + 1);
        if (share.getFileName() == null) {
            // 文件名取第一张纸的模板名
            String tplName = painter.getTplName();
            share.setFileName(StringUtils.isBlank(tplName) ? executeContext.getTaskId() : tplName);
        }
        painter.setPaintContext(new PaintContext(share));
        // beforeQueue runs before the consumer is started and before the offer, while no other
        // thread can reach this painter yet.
        beforeQueue(painter, pageCount);
        startConsumer();
        // offer with a timeout is used instead of put so a full queue cannot block indefinitely;
        // if the consumer has failed or its task has ended, the paper is dropped and put returns.
        while (!queue.offer(painter, POLL_MILLIS, TimeUnit.MILLISECONDS)) {
            if (!executeLife.isConsumeSuccess() || consumer.isDone()) {
                return;
            }
        }
    }

    /**
     * 纸张排队前的处理，pageIndex 为其全局页码(从 1 起)；在计算线程上执行
     */
    protected void beforeQueue(P painter, int pageIndex) {
    }

    /**
     * 导出器：每个文件序号一个 PDF
     */
    @SuppressWarnings("unchecked")
    protected AbstractPrtExport<P> createExport() {
        return new PdfPrtExport();
    }

    /**
     * 计算结束：等消费线程画完队列中的纸张。消费失败时抛出其异常。
     */
    public void endWork() {
        // Set before waiting, so the consumer leaves its loop the first time a poll comes back
        // empty instead of polling on.
        inputEnd = true;
        waitConsumer();
        if (!executeLife.isConsumeSuccess()) {
            Throwable error = consumeError;
            // A RuntimeException from the consumer is rethrown unchanged; any other failure
            // becomes a PrintException carrying the recorded messages.
            if (error instanceof RuntimeException) {
                throw (RuntimeException) error;
            }
            throw new PrintException("-1", getErrMsg());
        }
    }

    /**
     * 结束渲染：成功时结束导出(最后一个文件落盘)、保存打印结果并触发输出结束事件；
     * 无论成败都释放资源。重复调用无效。
     */
    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        try {
            // Set again here because finish can run without a prior endWork call.
            inputEnd = true;
            // The wait comes first so the consumer has stopped using the exporter before the
            // exporter is ended or abandoned.
            waitConsumer();
            if (executeLife.isRunSuccess()) {
                completeExport();
            } else {
                abandonExport();
            }
        } finally {
            release();
        }
    }

    /**
     * 全部纸张画完：结束导出器，保存打印结果，触发输出结束事件
     */
    protected void completeExport() {
        ShareResource share = getShareResource();
        // When no paper was exported there is no open file, so end is skipped; saving and the
        // plug-in event still take place.
        if (exporter != null && exportCount > 0) {
            exporter.end();
        }
        PrtAttach attach = share.getAttach();
        // This hook runs before savePrtResult, so a subclass can still change the attachment
        // before it is saved.
        afterExport(attach, share.getPdfPageSize());
        ExecuteService.getAttachService().savePrtResult(attach);

        PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        if (pluginProxy != null) {
            EndExportEvent evt = new EndExportEvent();
            evt.setPrtAttach(attach);
            // 空白补页不计入
            evt.setPageTotal(share.getPdfPageSize() - share.getDisablePageSize().get());
            pluginProxy.fireEndOutput(evt);
        }
    }

    /**
     * 导出已结束、结果保存前对附件的处理；pageTotal 为输出的总页数
     */
    protected void afterExport(PrtAttach attach, int pageTotal) {
    }

    /**
     * 失败时的收尾：画了一半的文件不保存
     */
    protected void abandonExport() {
    }

    protected AbstractPrtExport<P> getExporter() {
        return exporter;
    }

    protected int getExportCount() {
        return exportCount;
    }

    /**
     * 本任务的共享资源，第一次取时创建(需在设有执行上下文的线程上)
     */
    protected ShareResource getShareResource() {
        if (shareResource == null) {
            shareResource = new ShareResource();
        }
        return shareResource;
    }

    private void startConsumer() {
        if (consumer != null) {
            return;
        }
        exporter = createExport();
        // The exporter is created before the task is submitted, so consume never finds it null.
        consumer = PrintJobPool.submit(this::consume);
    }

    /**
     * 消费线程：依次绘制队列中的纸张；文件序号变化时先结束上一个文件。
     * 计算线程失败或超时无心跳时停止。
     */
    private Object consume() {
        // The pool thread takes on the compute thread's context, so ExecuteContext.get() during
        // export returns this task's context.
        ExecuteContext.set(executeContext);
        // 0 means no file has started, so the first paper sets the index without ending anything.
        int fileIndex = 0;
        try {
            while (true) {
                P painter = queue.poll(POLL_MILLIS, TimeUnit.MILLISECONDS);
                // Checked after every poll, whether or not a paper arrived, so a compute failure
                // stops drawing within one poll interval.
                if (!executeLife.isComputeSuccess()) {
                    break;
                }
                if (painter == null) {
                    if (inputEnd) {
                        break;
                    }
                    // When the queue is empty and input is not over, a compute thread that no
                    // longer reports as alive makes rendering stop with an error instead of
                    // waiting indefinitely.
                    if (!executeLife.computeIsAlive()) {
                        throw new PrintException("-1", "计算线程长时间无响应，渲染停止。");
                    }
                    continue;
                }
                // Papers arrive in page order, so a new file index means the previous file is
                // complete. Example: page 501 (file 2) ends file 1 before page 501 is drawn.
                if (fileIndex != 0 && painter.getFileIndex() != fileIndex) {
                    exporter.endOne();
                }
                fileIndex = painter.getFileIndex();
                exporter.export(painter);
                exportCount++;
            }
        } catch (Throwable t) {
            log.error("渲染线程异常", t);
            consumeError = t;
            executeLife.addErrMsg(t.getMessage() == null ? t.toString() : t.getMessage());
            executeLife.setConsumeErr();
        } finally {
            PainterFactory.get().release();
        }
        return Boolean.TRUE;
    }

    private void waitConsumer() {
        if (consumer == null) {
            return;
        }
        try {
            consumer.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            executeLife.addErrMsg("等待渲染线程时被中断。");
            executeLife.setConsumeErr();
        } catch (ExecutionException e) {
            log.error(e);
            // Only a throw that escapes consume's own catch, such as one from its finally block,
            // arrives here.
            executeLife.addErrMsg(String.valueOf(e.getCause()));
            executeLife.setConsumeErr();
        }
    }

    private String getErrMsg() {
        List<String> errMsg = executeLife.getErrMsg();
        // With no recorded messages a generic text is returned; otherwise the messages are joined,
        // so [a, b] becomes "a;b".
        if (errMsg == null || errMsg.isEmpty()) {
            return "渲染线程异常。";
        }
        return String.join(";", errMsg);
    }

    private void release() {
        // Drops any papers still queued after an early stop.
        queue.clear();
        if (shareResource != null) {
            shareResource.release();
        }
        PainterFactory.get().release();
        exporter = null;
    }
}
