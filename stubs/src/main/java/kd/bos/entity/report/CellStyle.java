package kd.bos.entity.report;

/**
 * Host stand-in: the style of one cell of a report or entry grid: the field (column) and row it
 * applies to, and its fore and back colours ("#RRGGBB").
 */
public class CellStyle {

    private String fieldKey;
    private int row;
    private String foreColor;
    private String backColor;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }
}
