package kd.bos.print.core.model.widget;

import java.util.List;

/**
 * A widget that holds other widgets, placed relative to it: a page, a header or footer, a grid
 * cell.
 */
public interface IPrintWidgetContainer extends IPrintWidget {

    /**
     * The container's own child list; adding to it adds a child. Pages, headers and footers hold
     * AbstractPrintWidget children; a grid cell holds IPrintWidget children.
     */
    @SuppressWarnings("rawtypes")
    List getChildren();
}
