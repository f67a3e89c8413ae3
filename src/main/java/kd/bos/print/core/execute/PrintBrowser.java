/*
 * Lays out one model on the calling thread by running a page computation whose render step is
 * replaced by a collector, then wraps the collected pages in a print job. The job builds each
 * Paper only when asked for it: a background painter that reads the job's page setup, then a body
 * painter that turns the page's widgets into view painters at paint time. crossPrint decides
 * whether jobs already in the printer control are cleared before the new one is added.
 */
package kd.bos.print.core.execute;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.print.core.ctrl.kdf.form2.ui.INotePrintHelper;
import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;
import kd.bos.print.core.ctrl.print.KDPrinter;
import kd.bos.print.core.ctrl.print.config.ui.PageSetupModel;
import kd.bos.print.core.ctrl.print.printjob.IPrintJob;
import kd.bos.print.core.ctrl.print.printjob.PrintJobConfig;
import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.execute.compute.PrintPageCompute;
import kd.bos.print.core.execute.exporter.view.AbstractViewPainter;
import kd.bos.print.core.execute.exporter.view.ContainerViewPainter;
import kd.bos.print.core.execute.render.RenderCaptain;
import kd.bos.print.core.execute.render.painter.PaintPaperInfo;
import kd.bos.print.core.execute.render.painter.pwpainer.PaperPainter;
import kd.bos.print.core.model.ui.component.PainterAttributeManager;
import kd.bos.print.core.model.ui.component.PainterInfo;
import kd.bos.print.core.model.ui.component.Paper;
import kd.bos.print.core.model.widget.PWPage;

/**
 * 普通(非快速)模式的打印浏览器：在调用线程上把一个运行时模型排完页，得到的各页作为一个打印任务
 * 加入打印机控件，之后由 IOManager 统一导出(PDF 或 Excel)。
 * <p>
 * Pages are laid out by the same page computation as the fast mode (paper processes included); they
 * are kept instead of rendered. Each page becomes a Paper: the job's background (PageSetupModel) and
 * the page's widgets translated to view painters, offset by the paper margins.
 */
public class PrintBrowser implements INotePrintHelper {

    private boolean crossPrint;

    private KDPrinter printer;

    @Override
    public void setCrossPrint(boolean crossPrint) {
        this.crossPrint = crossPrint;
    }

    @Override
    public void setPrinterCtrl(KDPrinter printer) {
        this.printer = printer;
    }

    /**
     * 排页并生成打印任务；设置了打印机控件时加入其中(非跨单据打印时先清空控件中原有的任务)
     */
    @Override
    public IPrintJob createPrintJob(RuntimeModel model) {
        // The compute builds its render captain through the overridden createPainterCaptain, which
        // is why the cast to PaperCollector holds.
        BrowserPageCompute compute = new BrowserPageCompute(Collections.singletonList(model));
        PaperCollector collector = (PaperCollector) compute.getRenderCaptain();
        try {
            // Runs synchronously; unchecked exceptions pass through unchanged and checked ones are
            // wrapped with code "-1", execution failed.
            compute.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new PrintException("-1", e);
        } finally {
            // Runs whether layout succeeds or throws, so the release happens once per call.
            ExecuteLife.release();
        }
        // The job keeps the collector's own list, in the order the pages were put.
        BrowserPrintJob job = new BrowserPrintJob(collector.getPapers());
        if (printer != null) {
            // Without cross printing, the control holds only this job afterwards; with it, jobs
            // from earlier models accumulate.
            if (!crossPrint) {
                printer.getControlPrint().clear();
            }
            printer.getControlPrint().addPrintJob(job);
        }
        return job;
    }

    /**
     * 排页计算，纸张交给收集器而不是渲染
     */
    private static class BrowserPageCompute extends PrintPageCompute {

        BrowserPageCompute(List<RuntimeModel> runModelList) {
            super(runModelList);
        }

        @Override
        protected RenderCaptain createPainterCaptain() {
            // The collector shares the compute's execute life.
            return new PaperCollector(getExecuteLife());
        }
    }

    /**
     * 按顺序收下排好的纸张
     */
    private static class PaperCollector extends RenderCaptain<PaperPainter> {

        private final List<PaperPainter> papers = new ArrayList<>();

        PaperCollector(ExecuteLife executeLife) {
            super(executeLife);
        }

        @Override
        public void put(PaperPainter painter) {
            // Pages are only stored; endWork and finish do nothing, so nothing is rendered or
            // written during the compute.
            papers.add(painter);
        }

        @Override
        public void endWork() {
        }

        @Override
        public void finish() {
        }

        List<PaperPainter> getPapers() {
            return papers;
        }
    }

    /**
     * 一个模型排出的纸张
     */
    private static class BrowserPrintJob implements IPrintJob {

        /**
         * Each job has its own config, and its page setup is what BackGroundPainter reads.
         */
        private final PrintJobConfig config = new PrintJobConfig();

        private final List<PaperPainter> pages;

        BrowserPrintJob(List<PaperPainter> pages) {
            this.pages = pages;
        }

        @Override
        public PrintJobConfig getConfig() {
            return config;
        }

        @Override
        public int getPaperCount() {
            return pages.size();
        }

        /**
         * 纸张大小为模板纸张(动态纸张为该页的高度)；先画任务的背景，再画页面正文
         */
        @Override
        public Paper getPaper(int index) {
            // An index outside 0..size-1 returns null rather than throwing.
            if (index < 0 || index >= pages.size()) {
                return null;
            }
            PaperPainter page = pages.get(index);
            PaintPaperInfo paperInfo = page.getPaperInfo();
            R1PrintInfo printInfo = paperInfo.getR1PrintInfo();
            Dimension size = printInfo.getPaperSize();
            // The paper size is stored in lom and drawn in pixels; the attribute manager below
            // gets the margins as stored, while the body offset converts them to pixels.
            int width = StyleUtil.lomToPixel(size.width);
            int height = StyleUtil.lomToPixel(size.height);

            PainterInfo painterInfo = new PainterInfo();
            PainterAttributeManager attributes = painterInfo.getAttributeManager();
            attributes.setBodyTopMargin(printInfo.getMarginTop());
            attributes.setBodyBottomMargin(printInfo.getMarginBottom());
            attributes.setLeftMargin(printInfo.getMarginLeft());
            attributes.setRightMargin(printInfo.getMarginRight());
            // The page index is 1-based, e.g. the first of three pages reports 1 of 3.
            painterInfo.setPageIndex(index + 1);
            painterInfo.setPageCount(pages.size());

            Paper paper = new Paper(width, height, painterInfo);
            // The background is added first, so the body is drawn over it.
            paper.addPainter(new BackGroundPainter(config.getPageSetupModel(), width, height));
            paper.addPainter(new PageBodyPainter(page.getPaintObj(), StyleUtil.lomToPixel(printInfo.getMarginLeft()),
                    StyleUtil.lomToPixel(printInfo.getMarginTop()), width, height));
            return paper;
        }
    }

    /**
     * 纸张背景：按任务的页面设置画(设置在任务生成之后才填，所以画时才取)
     */
    private static class BackGroundPainter extends AbstractViewPainter {

        private final PageSetupModel pageSetupModel;

        BackGroundPainter(PageSetupModel pageSetupModel, int width, int height) {
            super(0, 0, width, height);
            this.pageSetupModel = pageSetupModel;
        }

        @Override
        public void painting(Graphics2D g, PainterInfo painterInfo) {
            // The setup model is read at paint time, so changes made to it after the job was
            // created still show.
            pageSetupModel.paintBackGround(g, (int) getWidth(), (int) getHeight());
        }
    }

    /**
     * 页面正文：放在页边距处，其中的控件在画时转成视图画板
     */
    private static class PageBodyPainter extends AbstractViewPainter {

        private final PWPage page;
        private ContainerViewPainter body;

        PageBodyPainter(PWPage page, int x, int y, int width, int height) {
            super(x, y, width, height);
            this.page = page;
        }

        @Override
        public void beforePainting() {
            // The body is built in local coordinates at the origin; this painter's own x and y
            // place it at the margins.
            body = new ContainerViewPainter(0, 0, getWidth(), getHeight());
            // Takes the exporter of the thread that is painting.
            ExecuteWorkFactory.get().getW2VExporter().addChildren(body, page.getChildren());
        }

        @Override
        public void painting(Graphics2D g, PainterInfo painterInfo) {
            // Painting can come without beforePainting, or again after the body was dropped, so
            // the body is rebuilt on demand.
            if (body == null) {
                beforePainting();
            }
            body.painting(g, painterInfo);
            // 画完即放掉视图，纸张可能很多
            body = null;
        }
    }
}
