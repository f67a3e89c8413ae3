/*
 * Data grid cell type; its copy returns the superclass copy, cast so callers get a data grid cell
 * directly.
 */
package kd.bos.print.core.model.widget.grid.datagrid;

import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;

/**
 * A cell of a data grid.
 */
public class PWDataGridCell extends AbstractPWGridCell {

    private static final long serialVersionUID = 1L;

    @Override
    public PWDataGridCell copy() {
        return (PWDataGridCell) super.copy();
    }
}
