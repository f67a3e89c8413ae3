package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid;

/**
 * Host stand-in: a detail row of a data grid (one per entry row).
 */
public class PWDetailRow extends AbstractPWDataGridRow {
}
