package kd.bos.print.core.model.widget.grid.datagrid;

import kd.bos.print.core.model.widget.grid.AbstractPWGridColumn;

/**
 * A column of a data grid.
 */
public class PWDataGridColumn extends AbstractPWGridColumn {

    private static final long serialVersionUID = 1L;
}
