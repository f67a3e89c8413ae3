package kd.bos.print.api.metedata.control.grid.layoutgrid;

import kd.bos.print.api.metedata.control.Text;

/**
 * 表格单元格: a text (fixed, formula or bound, with all text options) in a grid row. parentId is
 * the row's id and index the column number. A cell spanning several rows or columns covers the
 * cells to its right and below. In a statistic or group row a bound cell is summed unless
 * statType says otherwise.
 */
public class LayoutGridCell extends Text {

    private int rowSpan = 1;// 合并行数
    private int colSpan = 1;// 合并列数
    private String statType;// 统计方式: sum(合计)、groupSum(分组合计)、blank(空白)、none(取字段值)

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public String getStatType() {
        return statType;
    }

    public void setStatType(String statType) {
        this.statType = statType;
    }
}
