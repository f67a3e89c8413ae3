package kd.bos.metadata.print.control;

/**
 * Host stand-in: a row of a data grid holding its cells. rowType: "title" (printed once above),
 * "detail" (once per entry row), "Statistic" (once below, a bound cell printing the total of its
 * field), "group".
 */
public class DataRow extends BaseContainer<DataCell> {

    private String rowType;

    private boolean autoAdjustHeight;

    public String getRowType() {
        return rowType;
    }

    public void setRowType(String rowType) {
        this.rowType = rowType;
    }

    public boolean isAutoAdjustHeight() {
        return autoAdjustHeight;
    }

    public void setAutoAdjustHeight(boolean autoAdjustHeight) {
        this.autoAdjustHeight = autoAdjustHeight;
    }
}
