package kd.bos.print.core.model.widget.grid.layoutgrid;

import kd.bos.print.core.model.widget.grid.AbstractPWGridColumn;

/**
 * A column of a layout grid.
 */
public class PWLayoutGridColumn extends AbstractPWGridColumn {

    private static final long serialVersionUID = 1L;
}
