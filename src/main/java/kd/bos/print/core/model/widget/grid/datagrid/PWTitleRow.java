package kd.bos.print.core.model.widget.grid.datagrid;

/**
 * A title row (type 1): printed once, or on every page.
 */
public class PWTitleRow extends AbstractPWDataGridRow {

    private static final long serialVersionUID = 1L;

    public static final int ROW_TYPE = 1;

    @Override
    public int getRowType() {
        return ROW_TYPE;
    }
}
