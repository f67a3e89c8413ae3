/*
 * Extends the layout grid with settings for a grid filled from a data source. It stores the source
 * key and its display name, whether each page has a fixed number of rows and how many, flags for
 * normal rows on every page and for hiding blank rows, and the ids of sub grids. Every member is a
 * plain accessor pair with no validation.
 */
package kd.bos.print.api.metedata.control.grid.datagrid;

import java.util.List;

import kd.bos.print.api.metedata.control.grid.layoutgrid.LayoutGrid;

public class DataGrid extends LayoutGrid {

    /**
     * The source key is kept apart from dataSourceText, so changing one does not update the other.
     */
    private String dataSource;// 数据来源
    private String dataSourceText;// 数据源的显示名称
    private boolean fixedRowAtPage;// 每页是否固定行数
    /**
     * Defaults to 0 and is stored apart from fixedRowAtPage; nothing here rejects a zero or
     * negative count.
     */
    private int fixedRowCount;// 固定行数
    private boolean normalRowEveryPage;// 每页正常显示
    private boolean notBlankRow;// 不显示空白行
    /**
     * Null until set. Unlike the PrintWork collections, the getter returns null rather than an
     * empty list, and a set list is returned live.
     */
    private List<String> subGridId;// 子表 id

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public String getDataSourceText() {
        return dataSourceText;
    }

    public void setDataSourceText(String dataSourceText) {
        this.dataSourceText = dataSourceText;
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

    public boolean isNormalRowEveryPage() {
        return normalRowEveryPage;
    }

    public void setNormalRowEveryPage(boolean normalRowEveryPage) {
        this.normalRowEveryPage = normalRowEveryPage;
    }

    public boolean isNotBlankRow() {
        return notBlankRow;
    }

    public void setNotBlankRow(boolean notBlankRow) {
        this.notBlankRow = notBlankRow;
    }

    public List<String> getSubGridId() {
        return subGridId;
    }

    public void setSubGridId(List<String> subGridId) {
        this.subGridId = subGridId;
    }
}
