package kd.bos.print.core.model.widget.grid.datagrid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridColumn;

/**
 * A data grid: its detail row repeats once per row of its data source (an entry of the form). It
 * may carry sub grids, expanded below ("bottom") or to the right ("right") of each detail row.
 */
public class PWDataGrid extends AbstractPWGrid<AbstractPWDataGridRow> {

    private static final long serialVersionUID = 1L;

    public static final String DIRECTION_BOTTOM = "bottom";
    public static final String DIRECTION_RIGHT = "right";

    // 数据源，如 formId.entryKey
    private String datasource;
    private List<PWDataGrid> subDataGrids = new ArrayList<>();
    // 本表格是否为子表格
    private boolean subGrid;
    // 子表格展开方向：bottom 向下，right 向右
    private String subGridDirection;
    // 每页固定行数
    private boolean fixedRowAtPage;
    private int fixedRowCount;
    // 标题行每页打印
    private boolean titleRowEveryPage;

    public PWDataGrid() {
        setType("DataGrid");
    }

    @Override
    public AbstractPWDataGridRow createRow(int rowType) {
        switch (rowType) {
            case PWDetailRow.ROW_TYPE:
                return new PWDetailRow();
            case PWStatRow.ROW_TYPE:
                return new PWStatRow();
            case PWGroupRow.ROW_TYPE:
                return new PWGroupRow();
            default:
                return new PWTitleRow();
        }
    }

    @Override
    public AbstractPWGridCell createCell() {
        return new PWDataGridCell();
    }

    @Override
    public AbstractPWGridColumn createColumn() {
        return new PWDataGridColumn();
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    /**
     * Never null; the list is the grid's own.
     */
    public List<PWDataGrid> getSubDataGrids() {
        return subDataGrids;
    }

    public void setSubDataGrids(List<PWDataGrid> subDataGrids) {
        this.subDataGrids = subDataGrids == null ? new ArrayList<>() : subDataGrids;
    }

    public boolean isSubGrid() {
        return subGrid;
    }

    public void setSubGrid(boolean subGrid) {
        this.subGrid = subGrid;
    }

    public String getSubGridDirection() {
        return subGridDirection;
    }

    public void setSubGridDirection(String subGridDirection) {
        this.subGridDirection = subGridDirection;
    }

    public boolean isFixedRowAtPage() {
        return fixedRowAtPage;
    }

    public void setFixedRowAtPage(boolean fixedRowAtPage) {
        this.fixedRowAtPage = fixedRowAtPage;
    }

    public int getFixedRowCount() {
        return fixedRowCount;
    }

    public void setFixedRowCount(int fixedRowCount) {
        this.fixedRowCount = fixedRowCount;
    }

    public boolean isTitleRowEveryPage() {
        return titleRowEveryPage;
    }

    public void setTitleRowEveryPage(boolean titleRowEveryPage) {
        this.titleRowEveryPage = titleRowEveryPage;
    }

    /**
     * The sub grids are the same objects in a list of the copy's own: they run as part of
     * whichever grid holds them.
     */
    @Override
    public PWDataGrid copy() {
        PWDataGrid copy = (PWDataGrid) super.copy();
        copy.subDataGrids = new ArrayList<>(subDataGrids);
        return copy;
    }
}
