package kd.bos.metadata.print.control;

/**
 * Host stand-in: a column of a grid, at its index, with its width. In a data grid a column may
 * merge equal neighbouring detail cells (mergeDetail), and then sum the columns whose keys
 * sumColumns lists (comma separated) over each merged run.
 */
public class LayoutColumn extends BaseControl<Object> {

    private boolean mergeDetail;

    private String sumColumns;

    private boolean printable = true;

    public boolean isMergeDetail() {
        return mergeDetail;
    }

    public void setMergeDetail(boolean mergeDetail) {
        this.mergeDetail = mergeDetail;
    }

    public String getSumColumns() {
        return sumColumns;
    }

    public void setSumColumns(String sumColumns) {
        this.sumColumns = sumColumns;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }
}
