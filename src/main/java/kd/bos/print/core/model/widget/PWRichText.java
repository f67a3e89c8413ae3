package kd.bos.print.core.model.widget;

import java.io.OutputStream;

/**
 * A rich text widget. Its HTML is rendered to PDF beforehand; the widget then refers to one page
 * of that PDF, which the painter copies onto the paper. Offsets are in lom (0.1 mm).
 */
public class PWRichText extends AbstractPrintWidgetField {

    private static final long serialVersionUID = 1L;

    // 富文本内容（HTML）
    private String html;
    // 富文本渲染后的PDF
    private transient OutputStream htmlPDFos;
    // 对应的PDF页码，从1开始
    private int pdfPageNum = 1;
    // 页脚高度
    private int footerHeight;
    // 控件底部到页面正文底部的距离
    private int bottom;

    public PWRichText() {
        setType("RichText");
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public OutputStream getHtmlPDFos() {
        return htmlPDFos;
    }

    public void setHtmlPDFos(OutputStream htmlPDFos) {
        this.htmlPDFos = htmlPDFos;
    }

    public int getPdfPageNum() {
        return pdfPageNum;
    }

    public void setPdfPageNum(int pdfPageNum) {
        this.pdfPageNum = pdfPageNum;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

    /**
     * The rendered PDF is shared: it is written once and only read afterwards.
     */
    @Override
    public PWRichText copy() {
        return (PWRichText) super.copy();
    }
}
