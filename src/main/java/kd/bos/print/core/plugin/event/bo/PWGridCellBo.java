/*
 * Wraps one grid cell so plugin code can read and change its data source, bound field, output
 * text, binding rule and style. Every method passes straight through to the wrapped cell, so each
 * change lands on that cell itself. The three setCellValue overloads each replace the cell's
 * binding rule with a new object: fixed text, a field binding, or a statistic binding.
 */
package kd.bos.print.core.plugin.event.bo;

import kd.bos.print.core.model.designer.grid.GridCell;
import kd.bos.print.core.model.widget.StyleKey;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.ACellValue;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueField;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueStat;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueText;

/**
 * 表格控件单元格对象
 */
public class PWGridCellBo {
    /**
     * The cell that all reads and writes go to. The wrapper keeps no other state, so two wrappers
     * around one cell see the same values.
     */
    private AbstractPWGridCell cell;

    public PWGridCellBo(AbstractPWGridCell cell) {
        this.cell = cell;
    }

    /**
     * 获取数据源列
     *
     * @return
     */
    public String getDatasource() {
        return cell.getDatasource();
    }

    /**
     * 获取绑定字段
     *
     * @return
     */
    public String getBindField() {
        return cell.getBindField();
    }

    public String getOutputText() {
        return cell.getOutputText();
    }

    public void setOutputText(String text) {
        cell.setOutputText(text);
    }

    /**
     * 获取绑定规则
     *
     * @return
     * @see ACellValue
     */
    public ACellValue getCellValue() {
        return cell.getCellValue();
    }

    /**
     * 设置绑定属性,只设置固定文本
     *
     * @param text 文本
     */
    public void setCellValue(String text) {
        // Replaces any earlier binding rule but leaves the cell's data source as it was.
        cell.setCellValue(new CellValueText(text));
    }

    /**
     * 设置绑定属性
     *
     * @param dataSource   数据源
     * @param bindProperty 绑定字段
     */
    public void setCellValue(String dataSource, String bindProperty) {
        // The data source is stored on the cell, while the field name goes on the new binding rule
        // object.
        cell.setDatasource(dataSource);
        CellValueField cellValueField = new CellValueField();
        cellValueField.setField(bindProperty);
        cell.setCellValue(cellValueField);
    }

    /**
     * 设置绑定属性
     *
     * @param dataSource   数据源
     * @param bindProperty 绑定字段
     * @param statType     汇总类型
     */
    public void setCellValue(String dataSource, String bindProperty, int statType) {
        cell.setDatasource(dataSource);
        CellValueStat cellValue = new CellValueStat();
        cellValue.setField(bindProperty);
        // Only the sum and blank statistic types are kept. Any other int, for example a value
        // outside the GridCell constants, is stored as STAT_NONE, so the field is still bound but
        // not summarised.
        if (statType == GridCell.STAT_SUM || statType == GridCell.STAT_BLANK) {
            cellValue.setStatType(statType);
        } else {
            cellValue.setStatType(GridCell.STAT_NONE);
        }
        cell.setCellValue(cellValue);
    }

    /**
     * 设置单元格样式
     *
     * @param styleKey
     * @param value
     */
    public void setStyle(StyleKey styleKey, Object value) {
        // The style key's string key names the property written on the cell, so the same key and
        // value can be used for whole widgets.
        cell.setProperty(styleKey.getKey(), value);
    }

}
