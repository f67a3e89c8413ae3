package kd.bos.print.api.metedata.control.grid.layoutgrid;

import kd.bos.print.api.metedata.control.BaseDsControl;

/**
 * 布局表格的行: a row may bind its own (entry) data source. Its cells are LayoutGridCell controls
 * whose parentId is the row's id. In a data grid, rows of type Normal are title rows, Detail the
 * row repeated per data row (its bind field, if any, is the merge-by field), Statistic the totals
 * and Group a group header (its bind field is the group field).
 */
public class LayoutGridRow extends BaseDsControl {

    private String rowType;// 行类型(Normal/Detail/Statistic/Group)
    private boolean printEveryPage;// 每页打印(标题行、合计行)

    public String getRowType() {
        return rowType;
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }

    public boolean isPrintEveryPage() {
        return printEveryPage;
    }

    public void setPrintEveryPage(boolean printEveryPage) {
        this.printEveryPage = printEveryPage;
    }
}
