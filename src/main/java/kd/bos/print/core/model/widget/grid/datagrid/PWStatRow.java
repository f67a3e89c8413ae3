package kd.bos.print.core.model.widget.grid.datagrid;

/**
 * A statistics row (type 3): totals of the rows printed, at the end or on every page.
 */
public class PWStatRow extends AbstractPWDataGridRow {

    private static final long serialVersionUID = 1L;

    public static final int ROW_TYPE = 3;

    @Override
    public int getRowType() {
        return ROW_TYPE;
    }
}
