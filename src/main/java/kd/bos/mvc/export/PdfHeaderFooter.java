/*
 * Draws a page header and footer on each page of a PDF built with the OpenPDF (com.lowagie)
 * writer. As a page event handler it receives onOpenDocument, onEndPage for each page and
 * onCloseDocument from the writer. onEndPage draws the optional title near the top and a footer
 * line with print date, current user and "page X of Y", where Y is the total page count given
 * through setPageNumber. The font comes from a constructor; the footer font is created once and
 * reused.
 */
package kd.bos.mvc.export;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fs.util.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.print.io.PrintFontMapper;

public class PdfHeaderFooter extends PdfPageEventHelper{
	private static final Log log = LogFactory.getLog(PdfHeaderFooter.class);
	private static final String BOS_FORM_MVC = "bos-form-mvc";
	// 主体标题
	private String headerText = "";
	// 页眉字体大小
	private int headerFontSize = 12;
	// 页脚字体大小
	private int footerFontSize = 12;
	// 页脚保存变量模板
	private PdfTemplate  footerTmp;
	// 字体
	private BaseFont bf = null;
	// 设置页脚字体格式
	private Font fontDetail = null;
	// 总页数
	private int pageNumber = 1;
	
	public int getPageNumber() {
		return pageNumber;
	}

	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	public PdfHeaderFooter() {
		super();
	}
	public PdfHeaderFooter(BaseFont bf, int headFontSize, int footFontSize, Rectangle pageSize) {
		this.bf = bf;
		this.headerFontSize = headFontSize;
		this.footerFontSize = footFontSize;
	}
	public PdfHeaderFooter(String title, int headFontSize, int footFontSize, Rectangle pageSize) {
		// The print's default font, so the title and the footer can show Chinese text.
		this.bf = PrintFontMapper.createInstance().awtToPdf(null);
		this.headerText = title;
		this.headerFontSize = headFontSize;
		this.footerFontSize = footFontSize;
	}
	public void setHeaderText(String text) {
		this.headerText = text;
	}

	/**
	 * Sets the footer font size; it only takes effect if called before the first page ends, since
	 * the footer font is created once.
	 */
	public void setPresentFontSize(int presentFontSize) {
		this.footerFontSize = presentFontSize;
	}

	public void onOpenDocument(PdfWriter writer, Document document) {
		// 打开文档时,创建一个总页数的模版
		footerTmp = writer.getDirectContent().createTemplate(50, 50);
	}
	public void onEndPage(PdfWriter writer, Document document) {
		try {			
			// Created on the first page and reused, so later changes to bf or the footer size do
			// not reach it.
			if (fontDetail == null) {
				fontDetail = new Font(bf, footerFontSize, Font.NORMAL);
			}
		} catch (Exception e) {
			log.error(e);
		}
		Font titleFont = new Font(bf, headerFontSize, Font.NORMAL);
		// Without a title only the footer is drawn.
		if(!StringUtils.isEmpty(headerText)){
			float titleLen = bf.getWidthPoint(this.headerText, headerFontSize);
			float titleHeight = bf.getAscentPoint(headerText, headerFontSize) + bf.getDescentPoint(headerText, headerFontSize);
			// 标题,相对页面位置上边
			ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, new Phrase(this.headerText, titleFont),
				(document.rightMargin() + document.right() - titleLen) / 2, document.top() - titleHeight / 2 - 15, 0);
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = sdf.format(new Date());
		String printDate = ResManager.loadKDString("打印日期: ", "PdfHeaderFooter_0", BOS_FORM_MVC) + date;
		float printDateLen = bf.getWidthPoint(printDate, footerFontSize);
		String printer = ResManager.loadKDString("打印人: ", "PdfHeaderFooter_1", BOS_FORM_MVC) + RequestContext.get().getUserName();
		float printerLen = bf.getWidthPoint(printer, footerFontSize);
		int pageS = writer.getPageNumber();
		String pageNum = String.format(ResManager.loadKDString("第 %s 页/共 %s 页", "PdfHeaderFooter_2", BOS_FORM_MVC),pageS,pageNumber);
		// Width is measured with the total in both slots, so it stays the same on every page
		// whatever the current page number is.
		float pageNumLen = bf.getWidthPoint(String.format(ResManager.loadKDString("第 %s 页/共 %s 页", "PdfHeaderFooter_2", BOS_FORM_MVC),pageNumber,pageNumber), footerFontSize);
		float textLen = printDateLen + printerLen + pageNumLen;
		// Free space is the page width minus the three footer texts, split into sixths: two before
		// the date, one between each pair of items, and two left after the page number. Example:
		// width 595 and text 295 give 300 free, so 50 per sixth, and the date starts at x=100.
		float freeLen = document.right() + document.rightMargin() - textLen;
		float oneLen = freeLen/6;
		float startX = oneLen * 2;
		// 打印日期
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, new Phrase(printDate, fontDetail),
				startX, document.bottom(), 0);
		startX = startX +printDateLen + oneLen;
		// 打印人
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, new Phrase(printer, fontDetail),
		startX, document.bottom(), 0);
		startX = startX + printerLen + oneLen;
		// 页码
		ColumnText.showTextAligned(writer.getDirectContent(), Element.ALIGN_LEFT, new Phrase(pageNum, fontDetail),
		startX, document.bottom(), 0);
	}
	private String formatNumPrt(int pageNum, int totalNum) {
		// Pads the page number with spaces to the digit count of the total, with the extra space
		// on the left. Example: 7 of 123 gives one space each side; 7 of 1234 gives two on the
		// left and one on the right. If the page number has more digits, no spaces are added.
		int len = String.valueOf(totalNum).toCharArray().length - String.valueOf(pageNum).toCharArray().length;
		int suffix = len / 2;
		int prefix = len - suffix;
		StringBuilder builder = new StringBuilder();
		builder.append(pageNum);
		for (int i = 0; i < suffix; i++) {
			builder.append(' ');
		}
		for (int i = 0; i < prefix; i++) {
			builder.insert(0, ' ');
		}

		return builder.toString();
	}
	public void onCloseDocument(PdfWriter writer, Document document) {
		footerTmp.beginText();
		// Writes the total page count into the template created when the document opened.
		footerTmp.setFontAndSize(bf, footerFontSize);
		// 总页码
		footerTmp.showText(String.valueOf(getPageNumber()));
		footerTmp.endText();
		footerTmp.closePath();
	}
}
