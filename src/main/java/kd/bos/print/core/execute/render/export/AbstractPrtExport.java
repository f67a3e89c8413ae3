/*
 * Writes painted paper pages into PDF files through the iText (com.lowagie) API, one file per
 * begin/endOne cycle. begin opens a Document and PdfWriter on the stream from createOs, and export
 * calls begin by itself whenever no document is open, then adds one page sized from the paper
 * settings and paints the painter into a PdfTemplate. A subclass's endOne closes the document,
 * adds an attachment entry and sets document back to null, so the next export starts a new file.
 * end runs endOne and hands attachList and the page count to the ShareResource, which is taken
 * from the first painter and kept across files.
 */
package kd.bos.print.core.execute.render.export;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ExecuteContext;
import com.dornemex.bos.ctrl.common.KDToolkit;
import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;
import kd.bos.print.core.ctrl.print.io.PrintFontMapper;
import kd.bos.print.core.ctrl.print.io.WatermarkPageEvent;
import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;
import kd.bos.print.core.execute.render.painter.APaperPainter;
import kd.bos.print.core.execute.render.painter.PaintPaperInfo;
import kd.bos.print.core.execute.render.painter.share.ShareResource;
import kd.bos.print.core.model.widget.PWPageEnum;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.ExpFileEvent;
import kd.bos.print.core.service.PrtAttach;

public abstract class AbstractPrtExport<P extends APaperPainter> {

    /**
     * 中间生成的临时文件输出流，供PrtExport子类实现
     */
    protected OutputStream os;

    protected Document document;// 文档
    private PdfContentByte pdfContentByte;// 写内容Layer

    /**
     * Pages added by export across every file this exporter writes; no shown method resets it, and
     * end reports it together with attachList.
     */
    private int curPdfPageSize = 0;

    /**
     * One entry per finished file, added by the subclasses' endOne; handed to the share in end.
     */
    protected List<PrtAttach.AttachDetail> attachList = new ArrayList<PrtAttach.AttachDetail>();
    protected ShareResource share;//首次开始文档时从画板上下文获取

    public FontMapper DEFAULT_FONTMAPPER = PrintFontMapper.createInstance();
    protected final Log log = LogFactory.getLog(getClass());

    /**
     * Copied from the painter in begin and used for the temp file path, the file name suffix and
     * the attachment sequence.
     */
    protected int pdfIndex;// pdf文件序号

    /**
     * pdf文档的开始
     * @param paper 画板，提供共享资源、文件序号和纸张信息
     */
    public void begin(P paper) {
        // Only the first painter's share resource is kept; later painters' share resources are
        // ignored.
        if(share==null){
            share = paper.getPaintContext().getShareResource();
        }
        // pdfIndex must be set before createOs, because DiskPdfExport builds its file path from
        // it.
        pdfIndex=paper.getFileIndex();
        this.os = createOs();

        try {
            document = new Document();
            PdfWriter pdfWriter = PdfWriter.getInstance(document, os);
            PaintPaperInfo printInfo = paper.getPaperInfo();
            // 有水印时注册水印页事件
            if (printInfo.getWaterMark() != null) {
                WatermarkPageEvent watermarkEvent = new WatermarkPageEvent();
                // 设置水印
                watermarkEvent.setWaterMark(printInfo.getWaterMark());

                // The writer calls the watermark event on each page, so the mark appears on every
                // page of this file.
                pdfWriter.setPageEvent(watermarkEvent);
            }

            document.open();

            // The direct content is taken after open; export places each page's template onto it.
            pdfContentByte = pdfWriter.getDirectContent();
        } catch (DocumentException e) {
            // DocumentException is rethrown unchecked, so begin and export declare no checked
            // exception.
            throw new RuntimeException("PDF Document error:" + e.getMessage(), e);
        }
    }

    /**
     * 制作pdf
     * @param painter 画板
     */
    public void export(P painter){
        // Lazy start: the first export, and the first export after endOne has cleared document,
        // opens a new file.
        if (document == null) {
            begin(painter);
        }
        PaintPaperInfo printInfo = painter.getPaperInfo();
        R1PrintInfo r1PrintInfo = printInfo.getR1PrintInfo();
        Dimension paperDim = r1PrintInfo.getPaperSize();// 功能参数中设置纸张的尺寸
        // Paper size is held in lom units and converted to PDF points for the page and the
        // template.
        float widthPt = (float) StyleUtil.lomToPt(paperDim.width); // 纸张宽
        float heightPt = (float) StyleUtil.lomToPt(paperDim.height); // 纸张高
        Rectangle rc = new Rectangle(widthPt, heightPt); // pdf 一个页面
        // The page size is set before newPage, which starts the new page with the current size.
        document.setPageSize(rc);
        document.newPage();

        // 通过创建模版，来平复不同dpi之间的差异
        PdfTemplate pdftemplate = pdfContentByte.createTemplate(widthPt, heightPt);
        // The Graphics2D maps AWT fonts through DEFAULT_FONTMAPPER and is then scaled by 72 /
        // screen dpi; at 96 dpi the factor is 0.75, so 96 pixels drawn by a painter come out as 72
        // points, one inch.
        Graphics2D graphics2d = pdftemplate.createGraphics(widthPt, heightPt, DEFAULT_FONTMAPPER);

        // KDToolkit.getCurrentDpi() ： 用于屏幕显示的dpi； 72.0：用于pdf的dpi
        graphics2d.scale(72.0 / KDToolkit.getCurrentDpi(), 72.0 / KDToolkit.getCurrentDpi());
        // The template goes into the paint context before paint, because image painters such as
        // BaseImagePainter draw straight onto it instead of onto the Graphics.
        painter.getPaintContext().setPdftemplate(pdftemplate);
        painter.paint(graphics2d);
        // Disposing finishes the Graphics2D so its drawing is written into the template before the
        // template is placed.
        graphics2d.dispose();

        // The template is the size of the page, so placing it at 0,0 covers the whole page.
        pdfContentByte.addTemplate(pdftemplate, 0, 0);

        curPdfPageSize++;

        // 空页计入无效页数
        if (painter.getPaintObj() == PWPageEnum.INSTANCE.getEmptyPage()) {
            // Identity check against the shared empty page; such a page still adds a PDF page and
            // is counted both in curPdfPageSize and in the share's disabled-page counter.
            share.getDisablePageSize().incrementAndGet();
        }
    }

    /**
     * 创建输出流
     * @return os
     */
    protected abstract OutputStream createOs();

    /**
     * 1、pdf结束，或即将新建时调用此方法。<br>
     * 2、负责处理附件数据到指定的位置,并将附件对象加入到attachList<br>
     */
    public abstract void endOne();

    /**
     * 获得文件名
     * @return fileName
     */
    protected String getFileName() {
        String fileName = share.getFileName();
        // The first file keeps the plain name and later ones get index minus one, e.g. name "Bill"
        // with pdfIndex 3 gives "Bill-2.pdf".
        if(pdfIndex == 1) {
            fileName += ".pdf";
        } else {
            fileName += "-" + (pdfIndex-1) + ".pdf";
        }

        PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        // A plugin may rename the file; ".pdf" is added again when missing, checked without case,
        // so "Bill" becomes "Bill.pdf" while "Bill.PDF" is kept. Without a plugin the built name
        // is returned as is.
        if (pluginProxy != null) {
            ExpFileEvent evt = new ExpFileEvent(fileName, pdfIndex);
            pluginProxy.fireBeforeExpFile(evt);
            fileName = evt.getFileName();

            if (!fileName.toLowerCase(Locale.ENGLISH).endsWith(".pdf")) {
                fileName = fileName + ".pdf";
            }
        }
        return fileName;
    }

    /**
     * 结束当前文档，并将附件列表和页数登记到共享资源
     */
    public void end() {
        // The open file is finished first so its attachment is already in attachList when the list
        // is handed over.
        endOne();
        if(share!=null) {
            share.addAttachList(attachList, curPdfPageSize);
        }else{
            // share stays null when begin never ran, i.e. nothing was exported; then nothing is
            // registered and only a log entry is written.
            log.error("share为空。attachList.size()={},curPdfPageSize={}",attachList.size(),curPdfPageSize);
        }
        log.info(String.format("线程%s执行完毕:%s", Thread.currentThread().getName(), System.currentTimeMillis()));
    }
}
