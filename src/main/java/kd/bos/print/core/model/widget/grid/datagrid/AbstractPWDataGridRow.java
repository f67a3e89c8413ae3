package kd.bos.print.core.model.widget.grid.datagrid;

import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;

/**
 * A row of a data grid. Its cells are data grid cells.
 */
public abstract class AbstractPWDataGridRow extends AbstractPWGridRow {

    private static final long serialVersionUID = 1L;

    // 每页都输出（标题行、统计行）
    private boolean displayEveryPage;

    public boolean isDisplayEveryPage() {
        return displayEveryPage;
    }

    public void setDisplayEveryPage(boolean displayEveryPage) {
        this.displayEveryPage = displayEveryPage;
    }

    @Override
    public PWDataGridCell getCell(int index) {
        return (PWDataGridCell) super.getCell(index);
    }
}
