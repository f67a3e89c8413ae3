/*
 * Sets up the shared relative-layout context before each design page is laid out in splice
 * printing. execute is called for each design page in order, taking back the context and page it
 * returned the previous time. The first page starts a fresh SpliceRelativeContext. Later pages
 * advance the same context to a start page and, when they continue on the last used output page,
 * record a mark covering what earlier pages already placed there. It also maps the current page's
 * grids to same-id grids of the next design page, where RelativeContextUtils.getDesignWidget finds
 * them.
 */
package kd.bos.print.core.model.widget.runner.util;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.print.core.ctrl.reportone.r1.print.engine.PageObject;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.PWidgetUtil;
import kd.bos.print.core.model.widget.PrintAtPage;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.runner.RelativeContext;
import kd.bos.print.core.model.widget.runner.SpliceRelativeContext;
import kd.bos.print.core.utils.PTuple;

/**
 * 拼接打印：各设计页依次接着输出，共用一个相对布局上下文。
 */
public final class SplicePrintUtils {

    /**
     * 拼接位置标记的控件类型：代表前面设计页在接续页上已占用的区域
     */
    static final String SPLICE_MARK_TYPE = "SpliceMark";

    private SplicePrintUtils() {
    }

    /**
     * 准备第 index 个设计页的相对布局上下文。
     * <p>
     * The first design page gets a new context starting at the page object's start page. A later
     * design page keeps the context: it continues on the last output page (or on the page a handed
     * over grid continues on, if later), below what is already there. The returned page is the
     * design page now calculated, passed back in as lastCalPage for the next one.
     */
    public static PTuple<RelativeContext, PWPage> execute(PWPage page, RelativeContext relativeContext,
            PageObject pageObject, int index, List<PWPage> pwPages, PWPage lastCalPage) {
        // The context gets a copy of the design page with a new empty child list, so the design
        // page keeps its own children.
        PWPage emptyPage = page.copy();
        emptyPage.setChildren(new ArrayList<>());
        SpliceRelativeContext context;
        // A new context is also made when no page was calculated before or when the passed context
        // is not a splice context.
        if (index == 0 || lastCalPage == null || !(relativeContext instanceof SpliceRelativeContext)) {
            context = new SpliceRelativeContext(emptyPage, pageObject.getStartPage());
        } else {
            context = (SpliceRelativeContext) relativeContext;
            int lastPage = lastPageIndex(context);
            int startPage = lastPage;
            // Widgets continued onto new pages may already reach past the pool's last page; for
            // example, last page 3 with a grid continuing on 5 gives start page 5.
            for (AbstractPrintWidget widget : context.getNewPageWidgets()) {
                startPage = Math.max(startPage, widget.getPageIndex());
            }
            context.nextDesignPage(emptyPage, startPage);
            // The used-area mark is only recorded when layout resumes on the last used page, not
            // on a later page reached by a handed-over grid.
            if (startPage == lastPage) {
                markUsedArea(context, page, startPage, index);
            }
        }
        context.setCalPage(page);
        // For the last design page there is no next page, and the map stays empty.
        PWPage nextPage = index + 1 < pwPages.size() ? pwPages.get(index + 1) : null;
        context.setDesignWidgetToPage(findDesignWidgets(page, nextPage));
        return new PTuple<>(context, page);
    }

    /**
     * 输出页池中最后一页的页码
     */
    private static int lastPageIndex(SpliceRelativeContext context) {
        // Starting from the context's start page makes an empty pool return that page.
        int last = context.getStartPage();
        for (Integer pageIndex : context.getPagePool().keySet()) {
            last = Math.max(last, pageIndex);
        }
        return last;
    }

    /**
     * 在接续页上记一个覆盖页眉到已有内容底部的位置：其设计底边为本设计页的页眉高度，实际底边为
     * 已有内容的底部，本设计页的控件由此排在已有内容的下方。接续页上没有内容时不记。
     */
    private static void markUsedArea(SpliceRelativeContext context, PWPage page, int pageIndex, int index) {
        PWPage outputPage = context.getPagePool().get(pageIndex);
        int usedBottom = PWidgetUtil.contentBottom(outputPage);
        // A content bottom of zero or below, as PWidgetUtil.contentBottom reports it, means the
        // page holds nothing to stay below.
        if (usedBottom <= 0) {
            return;
        }
        int headerHeight = RelativeContextUtils.getPageHeaderOrFooterHeight(page, true);
        // A page without a rectangle gives the mark width 0.
        int width = page.getRectangle() == null ? 0 : page.getRectangle().width;
        PWPage mark = new PWPage();
        // The design page index in the id makes each page's mark distinct.
        mark.setId(SPLICE_MARK_TYPE + "_" + index);
        mark.setType(SPLICE_MARK_TYPE);
        mark.setPrintAtPage(PrintAtPage.Normal);
        mark.setPageIndex(pageIndex);
        mark.setRectangle(new Rectangle(0, 0, width, headerHeight));
        // The same mark is recorded twice with its rectangle swapped in between: first with the
        // design area from the top down to the header height.
        context.recordPosition(mark);
        // Then with the actual area from the header down to the used bottom; header 60 and bottom
        // 400 give y 60 with height 340, and a bottom above the header gives height 0.
        mark.setRectangle(new Rectangle(0, headerHeight, width, Math.max(0, usedBottom - headerHeight)));
        context.recordOutPutPosition(mark);
    }

    /**
     * 下一设计页中可接续本设计页表格的控件：与本页表格同id的表格，键为id。
     */
    private static Map<String, AbstractPrintWidget> findDesignWidgets(PWPage page, PWPage nextPage) {
        Map<String, AbstractPrintWidget> designWidgets = new LinkedHashMap<>();
        if (nextPage == null) {
            return designWidgets;
        }
        Set<String> gridIds = new HashSet<>();
        // Ids of this page's grids; grids without an id are left out and so never matched.
        for (Object child : page.getChildren()) {
            if (child instanceof AbstractPWGrid && ((AbstractPWGrid<?>) child).getId() != null) {
                gridIds.add(((AbstractPWGrid<?>) child).getId());
            }
        }
        for (Object child : nextPage.getChildren()) {
            // A later grid in the next page with an id already taken replaces the earlier one in
            // the map.
            if (child instanceof AbstractPWGrid && gridIds.contains(((AbstractPWGrid<?>) child).getId())) {
                AbstractPWGrid<?> grid = (AbstractPWGrid<?>) child;
                designWidgets.put(grid.getId(), grid);
            }
        }
        return designWidgets;
    }
}
