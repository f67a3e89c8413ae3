/*
 * Layout grid cell type; its copy returns the superclass copy, cast to the layout cell class.
 */
package kd.bos.print.core.model.widget.grid.layoutgrid;

import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;

/**
 * A cell of a layout grid.
 */
public class PWLayoutGridCell extends AbstractPWGridCell {

    private static final long serialVersionUID = 1L;

    @Override
    public PWLayoutGridCell copy() {
        return (PWLayoutGridCell) super.copy();
    }
}
