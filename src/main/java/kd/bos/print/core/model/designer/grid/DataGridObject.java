package kd.bos.print.core.model.designer.grid;

/**
 * A data grid of the print design: its detail rows repeat once per row of its data source (an
 * entry of the form, "formId.entryKey"), between title rows above and statistic rows below.
 */
public class DataGridObject extends AbstractGrid {

    private static final long serialVersionUID = 1L;

    // 每页固定行数
    private boolean fixedRowAtPage;
    private int fixedRowCount;
    // 标题行每页打印
    private boolean titleRowEveryPage;
    // 不输出空白行
    private boolean notBlankRow;

    public DataGridObject() {
        setType("DataGrid");
    }

    public boolean isFixedRowAtPage() {
        return fixedRowAtPage;
    }

    public void setFixedRowAtPage(boolean fixedRowAtPage) {
        this.fixedRowAtPage = fixedRowAtPage;
    }

    public int getFixedRowCount() {
        return fixedRowCount;
    }

    public void setFixedRowCount(int fixedRowCount) {
        this.fixedRowCount = fixedRowCount;
    }

    public boolean isTitleRowEveryPage() {
        return titleRowEveryPage;
    }

    public void setTitleRowEveryPage(boolean titleRowEveryPage) {
        this.titleRowEveryPage = titleRowEveryPage;
    }

    public boolean isNotBlankRow() {
        return notBlankRow;
    }

    public void setNotBlankRow(boolean notBlankRow) {
        this.notBlankRow = notBlankRow;
    }
}
