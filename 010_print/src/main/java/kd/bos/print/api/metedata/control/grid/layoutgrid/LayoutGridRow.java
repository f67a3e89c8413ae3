package kd.bos.print.api.metedata.control.grid.layoutgrid;

import kd.bos.print.api.metedata.control.BaseDsControl;

// 布局表格的行: a row may bind its own (entry) data source
public class LayoutGridRow extends BaseDsControl {

    private String rowType;// 行类型(Normal/Detail/Statistic ...)

    public String getRowType() {
        return rowType;
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }
}
