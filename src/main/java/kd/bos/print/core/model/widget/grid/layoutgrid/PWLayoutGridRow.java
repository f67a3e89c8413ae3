package kd.bos.print.core.model.widget.grid.layoutgrid;

import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;

/**
 * A row of a layout grid. Its type follows the data grid's numbering (1 normal/title, 2 detail,
 * 3 statistics).
 */
public class PWLayoutGridRow extends AbstractPWGridRow {

    private static final long serialVersionUID = 1L;

    private int rowType;

    public PWLayoutGridRow() {
        this(1);
    }

    public PWLayoutGridRow(int rowType) {
        this.rowType = rowType;
    }

    @Override
    public int getRowType() {
        return rowType;
    }

    public void setRowType(int rowType) {
        this.rowType = rowType;
    }
}
