/*
 * A row of a design grid that carries its row type along with the options for each type. The
 * options cover printing on every page, growing to fit content, printability, the merge fields of
 * detail rows, and the group field and page break of group rows. Every option is a plain field for
 * the grid's users to read.
 */
package kd.bos.print.core.model.designer.grid;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a design grid. Its type follows the print grid's numbering: 1 title (or a plain layout
 * row), 2 detail (once per data row), 3 statistics, 4 group header.
 */
public class GridRow extends AbstractRow {

    private static final long serialVersionUID = 1L;

    public static final int TYPE_TITLE = 1;
    public static final int TYPE_DETAIL = 2;
    public static final int TYPE_STAT = 3;
    public static final int TYPE_GROUP = 4;

    /**
     * The default is TYPE_TITLE, so a row built with the no-argument constructor and never given a
     * type is handled as a title or plain layout row.
     */
    private int rowType = TYPE_TITLE;
    // 每页都打印（标题行、统计行）
    private boolean displayEveryPage;
    // 内容超出行高时是否允许行长高
    private boolean adjustHeight;
    /**
     * Printable by default. This flag belongs to the row alone, since AbstractRow does not extend
     * AbstractR1PrintObject and so does not inherit its printable flag.
     */
    private boolean printable = true;
    // 明细行：合并依据字段与合并汇总字段
    private String mergeByField;
    private List<String> mergeSummaryFields = new ArrayList<>();
    // 分组行：分组字段，分组值不同时是否分页
    private String groupField;
    private boolean dividePageWhenDifferent;

    public GridRow() {
    }

    public GridRow(int rowType) {
        // The value is not checked: new GridRow(5) keeps 5, which matches none of the TYPE_*
        // constants.
        this.rowType = rowType;
    }

    public int getRowType() {
        return rowType;
    }

    public void setRowType(int rowType) {
        this.rowType = rowType;
    }

    public boolean isDisplayEveryPage() {
        return displayEveryPage;
    }

    public void setDisplayEveryPage(boolean displayEveryPage) {
        this.displayEveryPage = displayEveryPage;
    }

    public boolean isAdjustHeight() {
        return adjustHeight;
    }

    public void setAdjustHeight(boolean adjustHeight) {
        this.adjustHeight = adjustHeight;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    public String getMergeByField() {
        return mergeByField;
    }

    public void setMergeByField(String mergeByField) {
        this.mergeByField = mergeByField;
    }

    /**
     * The row's own list, never null.
     */
    public List<String> getMergeSummaryFields() {
        return mergeSummaryFields;
    }

    public void setMergeSummaryFields(List<String> mergeSummaryFields) {
        // Null becomes an empty list, so getMergeSummaryFields never returns null. A non-null list
        // is kept as given, so changes made through either reference are shared.
        this.mergeSummaryFields = mergeSummaryFields == null ? new ArrayList<>() : mergeSummaryFields;
    }

    public String getGroupField() {
        return groupField;
    }

    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    public boolean isDividePageWhenDifferent() {
        return dividePageWhenDifferent;
    }

    public void setDividePageWhenDifferent(boolean dividePageWhenDifferent) {
        this.dividePageWhenDifferent = dividePageWhenDifferent;
    }
}
