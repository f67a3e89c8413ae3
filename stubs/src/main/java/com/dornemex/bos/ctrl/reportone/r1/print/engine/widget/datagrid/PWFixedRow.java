package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid;

/**
 * Host stand-in: a row of a data grid printed once: a title row above the details, or a
 * statistic row below them.
 */
public class PWFixedRow extends AbstractPWDataGridRow {

    private final String rowType;

    public PWFixedRow(String rowType) {
        this.rowType = rowType;
    }

    public String getRowType() {
        return rowType;
    }
}
