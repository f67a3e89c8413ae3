/*
 * Tracks one bill's paging with two counters: pageNum counts every page output, and startPageNum
 * is copied from it each time a design page begins. A design page's first page index therefore
 * equals the number of pages output before it, e.g. 3 after a first design page of three pages.
 */
package kd.bos.print.core.ctrl.reportone.r1.print.engine;

import kd.bos.print.core.ExecuteContext;

/**
 * 一张单据(一行主数据)输出时的页码记录。页序号从 0 起，每张单据重新开始：
 * resetPage() 后起始页与已输出页数同为 0；每个设计页从 getStartPage() 开始输出，
 * 每输出一页调一次 addPage()。
 */
public class PageObject {

    /**
     * 当前设计页的起始页序号。
     */
    private int startPageNum;

    /**
     * 本单据已输出的页数。
     */
    private int pageNum;

    /**
     * 开始一张新单据。
     */
    public void resetPage() {
        startPageNum = 0;
        pageNum = 0;
    }

    /**
     * 下一个设计页的起始页序号，即本单据已输出的页数。
     */
    public int getStartPage() {
        // Calling this moves the start marker as well, so it changes state rather than only
        // reading it.
        startPageNum = pageNum;
        return startPageNum;
    }

    /**
     * 记下输出了一页。
     */
    public void addPage() {
        pageNum++;
    }

    /**
     * 本单据已输出的页数。
     */
    public int getPageNum() {
        return pageNum;
    }

    /**
     * 本单据的总页数(排完后调用)。
     */
    public int getTotalPageNum() {
        return pageNum;
    }

    /**
     * 页面分离(双面打印时每张单据从新的一张纸开始)：为 true 时单据页数要补成偶数。
     */
    public boolean isPageSeparation() {
        ExecuteContext context = ExecuteContext.get();
        return context != null && context.isPageSeparation();
    }
}
