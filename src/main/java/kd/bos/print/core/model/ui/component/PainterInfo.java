package kd.bos.print.core.model.ui.component;

import java.io.Serializable;

/**
 * What a painter needs to know about the paper it paints on: the page attributes and the page
 * number.
 */
public class PainterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private PainterAttributeManager attributeManager = new PainterAttributeManager();
    // 当前页码，从1开始；0为未知
    private int pageIndex;
    // 总页数；0为未知
    private int pageCount;

    /**
     * Never null.
     */
    public PainterAttributeManager getAttributeManager() {
        return attributeManager;
    }

    public void setAttributeManager(PainterAttributeManager attributeManager) {
        this.attributeManager = attributeManager == null ? new PainterAttributeManager() : attributeManager;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
