package kd.bos.entity.datamodel;

/**
 * Host stand-in: a row the user selected in a list: the bill's primary key, and the entry row's
 * when the list shows entry rows.
 */
public class ListSelectedRow {

    private Object primaryKeyValue;

    private Object entryPrimaryKeyValue;

    private int rowKey = -1;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }

    /** The row's index in the list page, -1 when unknown. */
    public int getRowKey() {
        return rowKey;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue) + (entryPrimaryKeyValue == null ? "" : "/" + entryPrimaryKeyValue);
    }
}
