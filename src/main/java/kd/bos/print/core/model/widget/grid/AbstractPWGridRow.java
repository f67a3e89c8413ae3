package kd.bos.print.core.model.widget.grid;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.widget.grid.datagrid.context.GridExecuteContext;

/**
 * A row of a print grid: its height in lom (0.1 mm) and one cell per column. A design row also
 * keeps the state of its output: whether content is left for the next page and how much height
 * it still needs.
 */
public abstract class AbstractPWGridRow implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String id;
    private boolean printable = true;
    private int height;
    // 在设计表格中的行号
    private int rowIndex;
    private List<AbstractPWGridCell> cells = new ArrayList<>();
    // 是否有剩余内容需要在下一页输出
    private boolean remainContent;
    // 剩余内容需要的高度
    private int reaminHeight;
    private int maxHeightToAdjust;
    // 超出行高时是否允许调整高度
    private boolean adjustHeight;
    private boolean blankRow;
    // 是否子表格产生的行
    private boolean subRow;
    private GridExecuteContext context;

    /**
     * 1 title, 2 detail, 3 statistics, 4 group.
     */
    public abstract int getRowType();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    /**
     * Null for a covered (merged away) cell or an index past the row's cells.
     */
    public AbstractPWGridCell getCell(int index) {
        if (index < 0 || index >= cells.size()) {
            return null;
        }
        return cells.get(index);
    }

    /**
     * Puts the cell at the index, null to remove a covered cell from the output. The row grows
     * with empty slots when the index is past its end.
     */
    public void setCell(int index, AbstractPWGridCell cell) {
        while (cells.size() <= index) {
            cells.add(null);
        }
        cells.set(index, cell);
    }

    public int getCellCount() {
        return cells.size();
    }

    public void addCell(AbstractPWGridCell cell) {
        cells.add(cell);
    }

    void insertCell(int index, AbstractPWGridCell cell) {
        if (index >= cells.size()) {
            setCell(index, cell);
        } else {
            cells.add(index, cell);
        }
    }

    void removeCell(int index) {
        if (index >= 0 && index < cells.size()) {
            cells.remove(index);
        }
    }

    public boolean isRemainContent() {
        return remainContent;
    }

    public void setRemainContent(boolean remainContent) {
        this.remainContent = remainContent;
    }

    public int getReaminHeight() {
        return reaminHeight;
    }

    public void setReaminHeight(int reaminHeight) {
        this.reaminHeight = reaminHeight;
    }

    public int getMaxHeightToAdjust() {
        return maxHeightToAdjust;
    }

    public void setMaxHeightToAdjust(int maxHeightToAdjust) {
        this.maxHeightToAdjust = maxHeightToAdjust;
    }

    public boolean isAdjustHeight() {
        return adjustHeight;
    }

    public void setAdjustHeight(boolean adjustHeight) {
        this.adjustHeight = adjustHeight;
    }

    public boolean isBlankRow() {
        return blankRow;
    }

    public void setBlankRow(boolean blankRow) {
        this.blankRow = blankRow;
    }

    public boolean isSubRow() {
        return subRow;
    }

    public void setSubRow(boolean subRow) {
        this.subRow = subRow;
    }

    public GridExecuteContext getContext() {
        return context;
    }

    public void setContext(GridExecuteContext context) {
        this.context = context;
    }

    /**
     * A copy of the row's settings and state with no cells: the runner fills an output row with
     * the output cells of the columns.
     */
    public AbstractPWGridRow copy() {
        AbstractPWGridRow copy;
        try {
            copy = (AbstractPWGridRow) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
        copy.cells = new ArrayList<>();
        return copy;
    }

    /**
     * A copy holding copies of the cells.
     */
    public AbstractPWGridRow deepCopy() {
        AbstractPWGridRow copy = copy();
        for (AbstractPWGridCell cell : cells) {
            copy.cells.add(cell == null ? null : cell.copy());
        }
        return copy;
    }
}
