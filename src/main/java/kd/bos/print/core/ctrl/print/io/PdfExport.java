/*
 * Renders a printer's pages into PDF files and stores each file as a print attachment. export
 * walks the pages by index, and after every 500 pages it closes the current PDF with endOne and
 * starts another with begin, so one run can produce several files. begin opens a Document over a
 * fresh byte stream and appends an attachment detail, exportPaper draws one page into that
 * document, and endOne saves the bytes and records the path on the detail at position pdfIndex -
 * 1, so begin and endOne must alternate. end finishes the last file, saves the whole attachment
 * and notifies plugins.
 */
package kd.bos.print.core.ctrl.print.io;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.FontMapper;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Font;
import java.awt.Graphics2D;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ExecuteService;
import com.dornemex.bos.ctrl.common.KDToolkit;
import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;
import kd.bos.print.core.ctrl.print.KDPrinter;
import kd.bos.print.core.ctrl.print.control.ControlPrint;
import com.dornemex.bos.ctrl.swing.KDFont;
import kd.bos.print.core.model.ui.component.PainterInfo;
import kd.bos.print.core.model.ui.component.Paper;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.bos.print.core.plugin.event.ExpFileEvent;
import kd.bos.print.core.service.PrtAttach;

public class PdfExport extends AbstractExport {
	private ByteArrayOutputStream os;
	private Document document;
	private PdfContentByte pdfContentByte;
	// PDF文件序号
	private int pdfIndex = 1;
	// 当前PDF文件内页码总数
	private int curPdfPageSize = 1;

	private PrtAttach attach;
	public FontMapper DEFAULT_FONTMAPPER = PrintFontMapper.createInstance();

	private static final Log log = LogFactory.getLog(PdfExport.class);

	private KDPrinter printer;

	public PdfExport() {
		this.attach = new PrtAttach();
		this.attach.setTaskId(ExecuteContext.get().getTaskId());
		this.attach.setOrgId(ExecuteService.getUserService().getOrgId());
		this.attach.setAppId(ExecuteContext.get().getAppId());
		this.attach.setUserId(ExecuteService.getUserId());
		this.attach.setFormId(ExecuteContext.get().getFormId());
	}

	@Deprecated
	public PdfExport(OutputStream os) {
		this();
	}

	public void export(String fileName, KDPrinter printer) {
		try {
			begin(fileName, printer);

			ControlPrint cPrint = printer.getControlPrint();
			// Pages are fetched until getPaper returns null, and that index is the page count
			// passed to end. curPdfPageSize starts at 1 and is raised after each page, so it
			// reaches 501 after 500 pages and page index 500 goes into a second file.
			for (int index = 0;;) {
				Paper paper = cPrint.getPaper(index);
				if (paper == null) {
					end(index);
					break;
				}
				// 页码大于500，就生成一个新PDF
				if (curPdfPageSize > 500) {
					endOne();
					curPdfPageSize = 1;
					begin(fileName, printer);
				}
				exportPaper(paper, fileName, index);
				index++;
				curPdfPageSize++;
				log.info("PDF输出--已输出第 " + index + " 页");
			}
		} finally {
			clearTempFile(printer);
		}
	}

	@Override
	public void begin(String tplName, KDPrinter printer) {
		os = new ByteArrayOutputStream();
		PrtAttach.AttachDetail attachDetail = new PrtAttach.AttachDetail();

		String fileName;
		// The first file is tpl.pdf, and later ones take a suffix one less than pdfIndex, so the
		// second file is tpl-1.pdf and the third is tpl-2.pdf.
		if (pdfIndex == 1) {
			fileName = tplName + ".pdf";
		} else {
			fileName = tplName + "-" + (pdfIndex - 1) + ".pdf";
		}
		// A plugin may rename the file, and the .pdf suffix is added back when it is missing,
		// compared case-insensitively.
		PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
		if (pluginProxy != null) {
			ExpFileEvent evt = new ExpFileEvent(fileName, pdfIndex);
			pluginProxy.fireBeforeExpFile(evt);
			fileName = evt.getFileName();
			if (!(fileName.toLowerCase(Locale.ENGLISH).endsWith(".pdf"))) {
				fileName = fileName + ".pdf";
			}
		}
		attachDetail.setFileName(fileName);
		attachDetail.setSource("B");
		// The detail's position in the list equals pdfIndex - 1, which endOne relies on when it
		// attaches the saved path.
		this.attach.addAttachDetail(attachDetail);

		this.printer = printer;

		ControlPrint cPrint = printer.getControlPrint();
		// The initial page size and margins come from page 0, so at least one page must exist;
		// exportPaper resets the size for every page.
		Paper paper = cPrint.getPaper(0);
		float width = paper.getWidth();
		float height = paper.getHeight();
		Rectangle rc = new Rectangle((float) StyleUtil.pixelToPt((long) width), (float) StyleUtil.pixelToPt((long) height));
		float topM = paper.getPainterInfo().getAttributeManager().getBodyTopMargin(1000);
		float bottomM = paper.getPainterInfo().getAttributeManager().getBodyBottomMargin(1000);
		float leftM = paper.getPainterInfo().getAttributeManager().getLeftMargin(1000);
		float rightM = paper.getPainterInfo().getAttributeManager().getRightMargin(1000);
		// The margins are multiplied by 10 before lomToPt turns them into points.
		topM = (float) StyleUtil.lomToPt(topM * 10);
		bottomM = (float) StyleUtil.lomToPt(bottomM * 10);
		leftM = (float) StyleUtil.lomToPt(leftM * 10);
		rightM = (float) StyleUtil.lomToPt(rightM * 10);

		try {
			this.document = new Document(rc, leftM, rightM, topM, bottomM);
			PdfWriter pdfWriter = PdfWriter.getInstance(this.document, os);
			// The watermark handler is registered before open, so its onOpenDocument and onEndPage
			// callbacks run for this file.
			if (null != printer.getWaterMark()) {
				WatermarkPageEvent e = new WatermarkPageEvent();
				e.setWaterMark(printer.getWaterMark());
				pdfWriter.setPageEvent(e);
			}
			this.document.addTitle(fileName);

			this.document.open();
			this.pdfContentByte = pdfWriter.getDirectContent();
		} catch (DocumentException e) {
			throw new RuntimeException("PDF Document error:" + e.getMessage(), e);
		}
	}

	protected void exportPaper(Paper paper, String fileNamePre, int index) {
		// Each page sets its own size before newPage, so pages of different sizes keep their own
		// dimensions in the PDF.
		float widthPt = (float) StyleUtil.pixelToPt((long) paper.getWidth());
		float heightPt = (float) StyleUtil.pixelToPt((long) paper.getHeight());
		Rectangle rc = new Rectangle(widthPt, heightPt);
		this.document.setPageSize(rc);
		this.document.newPage();
		PdfTemplate pdftemplate = this.pdfContentByte.createTemplate(widthPt, heightPt);

		// The graphics are then scaled by 72/dpi because painting works in screen pixels; at 96
		// dpi each pixel becomes 0.75 pt.
		Graphics2D graphics2d = pdftemplate.createGraphics(widthPt, heightPt, this.DEFAULT_FONTMAPPER);

		// from pixels -> pt
		graphics2d.scale(72.0D / KDToolkit.getCurrentDpi(), 72.0D / KDToolkit.getCurrentDpi());

		// PRINT
		PainterInfo painterInfo = paper.getPainterInfo();
		paper.painting(graphics2d, painterInfo);

		graphics2d.dispose();

		pdftemplate.setWidth(widthPt);
		pdftemplate.setHeight(heightPt);

		this.pdfContentByte.addTemplate(pdftemplate, 0.0F, 0.0F);
	}

	private void endOne() {
		try {
			// Closing the document writes the remaining PDF bytes into os, and only then is the
			// byte array complete for saving.
			this.document.close();
			this.os.flush();

			PrtAttach.AttachDetail attachDetail = this.attach.getAttachDetail()
					.get(this.pdfIndex - 1);
			String filePath = ExecuteService.getAttachService().savePrtFile(attachDetail.getFileName(),
					this.os.toByteArray());

			attachDetail.setFilePath(filePath);

			// Advancing pdfIndex makes the next begin choose the next file name; on an IOException
			// the error is only logged and the index is not advanced.
			this.pdfIndex += 1;
			this.os.close();
		} catch (IOException e) {
			log.error(e);
		}
	}

	private void end(int pageTotal) {
		end();
		PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
		if (pluginProxy != null) {
			EndExportEvent evt = new EndExportEvent();
			evt.setPrtAttach(this.attach);
			// The event carries the attachment with every file produced, together with the number
			// of pages exported.
			evt.setPageTotal(pageTotal);
			pluginProxy.fireEndOutput(evt);
		}
	}

	public void end() {
		endOne();
		ExecuteService.getAttachService().savePrtResult(this.attach);
	}

	public void loadFont() {
		Font defaultfont = KDFont.loadFontFromJAR(ExecuteService.getDefaultFont().getFontName(), Font.PLAIN, 12);
		this.DEFAULT_FONTMAPPER.awtToPdf(defaultfont);
	}

}
