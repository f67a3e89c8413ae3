package kd.bos.print.core.model.widget.grid.datagrid;

/**
 * A group row (type 4): the header printed before each group of detail rows.
 */
public class PWGroupRow extends AbstractPWDataGridRow {

    private static final long serialVersionUID = 1L;

    public static final int ROW_TYPE = 4;

    private GroupDesc groupDesc = new GroupDesc();

    @Override
    public int getRowType() {
        return ROW_TYPE;
    }

    /**
     * Never null.
     */
    public GroupDesc getGroupDesc() {
        return groupDesc;
    }

    public void setGroupDesc(GroupDesc groupDesc) {
        this.groupDesc = groupDesc == null ? new GroupDesc() : groupDesc;
    }
}
