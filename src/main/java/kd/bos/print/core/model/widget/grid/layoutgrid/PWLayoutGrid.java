/*
 * Layout grid model that plugs its own row, cell and column classes into the generic grid through
 * the factory methods. It tags itself with the type name "LayoutGrid" when constructed.
 */
package kd.bos.print.core.model.widget.grid.layoutgrid;

import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridColumn;

/**
 * A layout grid: fixed rows and columns arranging text and widgets on the page.
 */
public class PWLayoutGrid extends AbstractPWGrid<PWLayoutGridRow> {

    private static final long serialVersionUID = 1L;

    public PWLayoutGrid() {
        setType("LayoutGrid");
    }

    /**
     * Unlike the data grid, any row type number is accepted and stored on the row as given.
     */
    @Override
    public PWLayoutGridRow createRow(int rowType) {
        return new PWLayoutGridRow(rowType);
    }

    @Override
    public AbstractPWGridCell createCell() {
        return new PWLayoutGridCell();
    }

    @Override
    public AbstractPWGridColumn createColumn() {
        return new PWLayoutGridColumn();
    }

    /**
     * The superclass copy, narrowed by a cast to the layout grid class.
     */
    @Override
    public PWLayoutGrid copy() {
        return (PWLayoutGrid) super.copy();
    }
}
