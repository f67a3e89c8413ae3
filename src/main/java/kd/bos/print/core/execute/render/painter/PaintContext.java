/*
 * Carries what a painter needs besides the object it paints: the task-wide shared resources and
 * the PDF template of the page being drawn. RenderCaptain builds one for each paper with only the
 * shared resources set.
 */
package kd.bos.print.core.execute.render.painter;

import com.lowagie.text.pdf.PdfTemplate;

import kd.bos.print.core.execute.render.painter.share.ShareResource;

/**
 * 一张纸的绘制上下文：整个打印任务的共享资源(图片缓存、附件)，以及导出器为这张纸建的 PdfTemplate，
 * 图片类画板直接把图片加到该模板上。
 */
public class PaintContext {

    private ShareResource shareResource;

    private PdfTemplate pdftemplate;

    public PaintContext() {
    }

    public PaintContext(ShareResource shareResource) {
        this.shareResource = shareResource;
    }

    public ShareResource getShareResource() {
        return shareResource;
    }

    public void setShareResource(ShareResource shareResource) {
        this.shareResource = shareResource;
    }

    /**
     * 当前页的模板；导出器在绘制前设置，之前为 null
     */
    public PdfTemplate getPdftemplate() {
        return pdftemplate;
    }

    public void setPdftemplate(PdfTemplate pdftemplate) {
        this.pdftemplate = pdftemplate;
    }
}
