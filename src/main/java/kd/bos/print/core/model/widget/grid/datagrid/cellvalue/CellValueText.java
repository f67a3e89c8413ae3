/*
 * Holds the fixed text a grid cell prints, set by constructor or setter. toString hands back that
 * same text, so it yields null rather than an empty string when no value was set.
 */
package kd.bos.print.core.model.widget.grid.datagrid.cellvalue;

/**
 * A cell showing fixed text.
 */
public class CellValueText extends ACellValue {

    private static final long serialVersionUID = 1L;

    private String value;

    public CellValueText() {
    }

    public CellValueText(String value) {
        this.value = value;
    }

    /**
     * May be null.
     */
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
