package kd.bos.print.core.model.widget.grid.datagrid;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail row (type 2): printed once per data row of the grid's data source. Rows with the
 * same value of the merge-by field may be merged, their merge summary fields folded together.
 */
public class PWDetailRow extends AbstractPWDataGridRow {

    private static final long serialVersionUID = 1L;

    public static final int ROW_TYPE = 2;

    // 合并依据字段
    private String mergeByField;
    // 合并汇总字段
    private List<String> mergeSummaryField = new ArrayList<>();

    @Override
    public int getRowType() {
        return ROW_TYPE;
    }

    public String getMergeByField() {
        return mergeByField;
    }

    public void setMergeByField(String mergeByField) {
        this.mergeByField = mergeByField;
    }

    /**
     * The row's own list, never null; callers may add to it.
     */
    public List<String> getMergeSummaryField() {
        return mergeSummaryField;
    }

    public void setMergeSummaryField(List<String> mergeSummaryField) {
        this.mergeSummaryField = mergeSummaryField == null ? new ArrayList<>() : mergeSummaryField;
    }

    @Override
    public PWDetailRow copy() {
        PWDetailRow copy = (PWDetailRow) super.copy();
        copy.mergeSummaryField = new ArrayList<>(mergeSummaryField);
        return copy;
    }
}
