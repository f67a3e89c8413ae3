/*
 * A holder, fixed at construction, that pairs one total-page text widget with the margins and
 * paper size of its template, all in lom, so the number can be placed on an already written PDF
 * page once the total is known.
 */
package kd.bos.print.core.execute.render.painter.pwpainer.pagenum;

import kd.bos.print.core.model.widget.PWText;

/**
 * 一个总页码控件及其所在模板的纸张参数(lom)：输出完成、总页数已知后，按这些参数把页码补画到
 * 已生成的 PDF 页上。
 */
public class PageNumWidget {

    /**
     * Stores the reference that was passed in, so later changes to that widget object are visible
     * here too.
     */
    private final PWText pwText;

    private final int marginLeft;

    private final int marginTop;

    private final int pageWidth;

    private final int pageHeight;

    /**
     * @param pwText     总页码控件(设计样式与绑定表达式)
     * @param marginLeft 左边距
     * @param marginTop  上边距
     * @param pageWidth  纸张宽
     * @param pageHeight 纸张高
     */
    public PageNumWidget(PWText pwText, int marginLeft, int marginTop, int pageWidth, int pageHeight) {
        this.pwText = pwText;
        this.marginLeft = marginLeft;
        this.marginTop = marginTop;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
    }

    public PWText getPwText() {
        return pwText;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public int getPageHeight() {
        return pageHeight;
    }
}
