package kd.bos.print.core.model.widget;

import java.awt.Rectangle;
import java.util.List;

import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;

/**
 * Questions asked about the widgets of an output page.
 */
public final class PWidgetUtil {

    private PWidgetUtil() {
    }

    /**
     * True when the page has no widgets at all.
     */
    public static boolean isEmptyPage(PWPage page) {
        List<AbstractPrintWidget> children = childrenOf(page);
        return children == null || children.isEmpty();
    }

    /**
     * True when the page has widgets and every one of them is the page header or footer band.
     */
    public static boolean isOnlyHeadFooterPage(PWPage page) {
        List<AbstractPrintWidget> children = childrenOf(page);
        if (children == null || children.isEmpty()) {
            return false;
        }
        for (AbstractPrintWidget child : children) {
            if (!(child instanceof PWFooter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The page footer band of the page, or null.
     */
    public static AbstractPrintWidget findFooterPage(PWPage page) {
        List<AbstractPrintWidget> children = childrenOf(page);
        if (children == null) {
            return null;
        }
        for (AbstractPrintWidget child : children) {
            if (child instanceof PWFooter && !((PWFooter) child).isHeader()) {
                return child;
            }
        }
        return null;
    }

    /**
     * The visible widget reaching lowest on the page, header and footer bands left out, or null.
     * A grid reaches its top plus the height of the rows it output.
     */
    public static AbstractPrintWidget findButtomWidget(PWPage page) {
        List<AbstractPrintWidget> children = childrenOf(page);
        if (children == null) {
            return null;
        }
        AbstractPrintWidget bottomWidget = null;
        int maxY2 = Integer.MIN_VALUE;
        for (AbstractPrintWidget child : children) {
            if (child == null || child instanceof PWFooter || child.isHide() || child.getRectangle() == null) {
                continue;
            }
            int y2 = getBottom(child);
            if (y2 > maxY2) {
                maxY2 = y2;
                bottomWidget = child;
            }
        }
        return bottomWidget;
    }

    /**
     * The lowest y the widget reaches, in lom.
     */
    public static int getBottom(AbstractPrintWidget widget) {
        Rectangle rectangle = widget.getRectangle();
        if (widget instanceof AbstractPWGrid) {
            List<?> outputRows = ((AbstractPWGrid<?>) widget).getOutputRows();
            if (!outputRows.isEmpty()) {
                int y2 = rectangle.y;
                for (Object row : outputRows) {
                    y2 += ((AbstractPWGridRow) row).getHeight();
                }
                return y2;
            }
        }
        return rectangle.y + rectangle.height;
    }

    /**
     * The lowest y the widgets of the output page reach, header and footer bands left out; 0 when
     * there is no page or no such widget.
     */
    public static int contentBottom(PWPage outputPage) {
        if (outputPage == null || childrenOf(outputPage) == null) {
            return 0;
        }
        int bottom = 0;
        for (AbstractPrintWidget child : childrenOf(outputPage)) {
            if (child == null || child instanceof PWFooter || child.getRectangle() == null) {
                continue;
            }
            bottom = Math.max(bottom, getBottom(child));
        }
        return bottom;
    }

    @SuppressWarnings("unchecked")
    private static List<AbstractPrintWidget> childrenOf(PWPage page) {
        return page == null ? null : (List<AbstractPrintWidget>) page.getChildren();
    }
}
