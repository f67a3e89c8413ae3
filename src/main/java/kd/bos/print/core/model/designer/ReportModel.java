/*
 * Holds one print template's design pages and print settings, and answers whether any page
 * contains a rich text object. hasRichText walks each page's children recursively. A child matches
 * when its type string equals TYPE_RICH_TEXT. Containers are searched through their child lists,
 * and grids through the children of every cell in every row. The search stops at the first match.
 */
package kd.bos.print.core.model.designer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;
import kd.bos.print.core.model.designer.common.AbstractR1PrintObject;
import kd.bos.print.core.model.designer.common.IContainer;
import kd.bos.print.core.model.designer.grid.AbstractCell;
import kd.bos.print.core.model.designer.grid.AbstractGrid;
import kd.bos.print.core.model.designer.grid.AbstractRow;

/**
 * The design model of one print template: its pages and its paper settings.
 */
public class ReportModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 富文本控件类型
     */
    public static final String TYPE_RICH_TEXT = "RichText";

    private List<IR1Page> pages = new ArrayList<>();
    // 纸张、边距等打印设置
    private R1PrintInfo r1PrintInfo;

    /**
     * The design pages in print order. The list is the model's own.
     */
    public List<IR1Page> getPages() {
        return pages;
    }

    public void setPages(List<IR1Page> pages) {
        // A null argument becomes an empty list, so the loop in hasRichText never meets a null
        // list. A non-null list is kept as given, not copied.
        this.pages = pages == null ? new ArrayList<>() : pages;
    }

    public void addPage(IR1Page page) {
        pages.add(page);
    }

    public R1PrintInfo getR1PrintInfo() {
        return r1PrintInfo;
    }

    public void setR1PrintInfo(R1PrintInfo r1PrintInfo) {
        this.r1PrintInfo = r1PrintInfo;
    }

    /**
     * True when any page holds a rich text object, at any depth: directly, inside a container or
     * inside a grid cell.
     */
    public boolean hasRichText() {
        for (IR1Page page : pages) {
            if (hasRichText(page.getChildren())) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("rawtypes")
    private static boolean hasRichText(List children) {
        if (children == null) {
            return false;
        }
        for (Object child : children) {
            // The match is made on the type string, so any object whose type was set to "RichText"
            // counts, not only a RichTextObject.
            if (child instanceof AbstractR1PrintObject
                    && TYPE_RICH_TEXT.equals(((AbstractR1PrintObject) child).getType())) {
                return true;
            }
            if (child instanceof IContainer && hasRichText(((IContainer) child).getChildren())) {
                return true;
            }
            if (child instanceof AbstractGrid) {
                AbstractGrid grid = (AbstractGrid) child;
                // For example, a page holding a data grid whose cell at row 0, column 0 contains a
                // rich text object: the page list leads to the grid, the grid to that cell's
                // children, and the match returns true.
                for (int i = 0; i < grid.getRowsCount(); i++) {
                    AbstractRow row = grid.getRow(i);
                    for (int j = 0; j < row.getCellCount(); j++) {
                        AbstractCell cell = row.getCell(j);
                        // getCell returns null for an index outside the row, and this check also
                        // skips any null entry stored in the row's cell list.
                        if (cell != null && hasRichText(cell.getChildren())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
