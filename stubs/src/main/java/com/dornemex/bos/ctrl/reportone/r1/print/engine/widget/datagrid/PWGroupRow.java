package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid;

/**
 * Host stand-in: a group row of a data grid.
 */
public class PWGroupRow extends AbstractPWDataGridRow {
}
