package kd.bos.metadata.print.control;

/**
 * Host stand-in: a cell of a data grid row, at the index of its column. It prints its own binding
 * (text, or a field of the grid's entry row) unless it holds controls of its own.
 */
public class DataCell extends BaseContainer<BaseControl<?>> {

    private boolean divideModel;

    private int divideCharNums;

    private boolean showDivideLine;

    private String cellType;

    public boolean isDivideModel() {
        return divideModel;
    }

    public void setDivideModel(boolean divideModel) {
        this.divideModel = divideModel;
    }

    public int getDivideCharNums() {
        return divideCharNums;
    }

    public void setDivideCharNums(int divideCharNums) {
        this.divideCharNums = divideCharNums;
    }

    public boolean isShowDivideLine() {
        return showDivideLine;
    }

    public void setShowDivideLine(boolean showDivideLine) {
        this.showDivideLine = showDivideLine;
    }

    /** The kind of cell: "stat" for a total of its field (in a statistic row), else null. */
    public String getCellType() {
        return cellType;
    }

    public void setCellType(String cellType) {
        this.cellType = cellType;
    }
}
