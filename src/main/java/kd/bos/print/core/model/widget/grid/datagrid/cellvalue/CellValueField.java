/*
 * Holds the name of a data-row field that a grid cell shows. The no-argument constructor leaves it
 * null, and toString returns the bare field name, which may be null.
 */
package kd.bos.print.core.model.widget.grid.datagrid.cellvalue;

/**
 * A cell showing a field of the data row.
 */
public class CellValueField extends ACellValue {

    private static final long serialVersionUID = 1L;

    private String field;

    public CellValueField() {
    }

    public CellValueField(String field) {
        this.field = field;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    @Override
    public String toString() {
        return field;
    }
}
