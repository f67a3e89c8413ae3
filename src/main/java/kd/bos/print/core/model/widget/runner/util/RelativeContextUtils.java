/*
 * Small lookups for relative layout in splice printing: whether splicing applies, the design
 * bottom to record for a continued grid copy, the next design page's grid with a given id, and a
 * page's header or footer height. They read from SpliceRelativeContext, namely its paging widgets
 * and its design-widget map, and from page children. None of them changes what it reads.
 */
package kd.bos.print.core.model.widget.runner.util;

import java.awt.Rectangle;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.execute.RuntimeModel;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWFooter;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.runner.SpliceRelativeContext;

/**
 * 相对布局的辅助计算
 */
public final class RelativeContextUtils {

    private RelativeContextUtils() {
    }

    /**
     * 是否拼接打印：模板设为拼接打印且有不止一个设计页。
     */
    public static boolean splicePrint(RuntimeModel runtimeModel, List<PWPage> pwPages) {
        // A single design page is never spliced, even when the template asks for it; null
        // arguments also give false.
        return runtimeModel != null && runtimeModel.isSplicePrint() && pwPages != null && pwPages.size() > 1;
    }

    /**
     * 记录位置时的设计底边。续打表格的副本排在新页的页眉下，其下方控件仍按设计页上的间距排，
     * 所以副本的设计底边取其设计控件(在设计位置)的底边；其他控件不变。
     */
    public static double getRelativePositionActualDY2(SpliceRelativeContext context, AbstractPrintWidget widget,
            double dY2) {
        // The match is by id in the context's paging widgets. For example, a design grid at y 300
        // with height 200 gives 500 wherever its copy was placed.
        AbstractPrintWidget pagingWidget = findById(context.getSplicePagingWidget(), widget.getId());
        if (pagingWidget == null || pagingWidget.getRectangle() == null) {
            return dY2;
        }
        Rectangle rectangle = pagingWidget.getRectangle();
        return rectangle.getY() + rectangle.getHeight();
    }

    /**
     * 下一设计页中与该表格同id的设计控件；没有时为null。
     */
    public static AbstractPrintWidget getDesignWidget(String widgetId, SpliceRelativeContext context) {
        if (widgetId == null) {
            return null;
        }
        // The map is the one SplicePrintUtils.execute sets on the context for each design page.
        return context.getDesignWidgetToPage().get(widgetId);
    }

    /**
     * 页眉高度(isHeader 为 true)或页脚高度。页面未记着时取页眉、页脚控件：页眉为其底边，页脚为其高度。
     */
    public static int getPageHeaderOrFooterHeight(PWPage page, boolean isHeader) {
        if (page == null) {
            return 0;
        }
        int height = isHeader ? page.getHeaderHeight() : page.getFooterHeight();
        // A stored height of zero or below counts as not recorded.
        if (height > 0) {
            return height;
        }
        @SuppressWarnings("unchecked")
        List<AbstractPrintWidget> children = page.getChildren();
        if (children == null) {
            return 0;
        }
        for (AbstractPrintWidget child : children) {
            // Only PWFooter children with a rectangle are looked at, and the first band of the
            // wanted kind wins.
            if (!(child instanceof PWFooter) || child.getRectangle() == null) {
                continue;
            }
            PWFooter band = (PWFooter) child;
            Rectangle rectangle = band.getRectangle();
            if (isHeader && band.isHeader()) {
                // A header's height is its bottom edge: y 10 with height 40 gives 50.
                return rectangle.y + rectangle.height;
            }
            if (!isHeader && !band.isHeader()) {
                // A footer's height is its own height, whatever its y.
                return rectangle.height;
            }
        }
        return 0;
    }

    public static AbstractPrintWidget findById(List<AbstractPrintWidget> widgets, String id) {
        if (widgets == null || id == null) {
            return null;
        }
        for (AbstractPrintWidget widget : widgets) {
            // StringUtils.equals lets a widget with a null id never match the non-null id; the
            // first match in list order is returned.
            if (widget != null && StringUtils.equals(id, widget.getId())) {
                return widget;
            }
        }
        return null;
    }
}
