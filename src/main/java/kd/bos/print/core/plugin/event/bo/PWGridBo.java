package kd.bos.print.core.plugin.event.bo;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;

/**
 * 表格控件对象
 *
 * @see AbstractPWGrid
 */
public class PWGridBo {
    /**
     * Cells returned below are new wrappers around this grid's own cells, so edits made through
     * them change the grid.
     */
    private AbstractPWGrid grid;

    public PWGridBo(AbstractPWGrid grid) {
        this.grid = grid;
    }

    /**
     * 获取列数
     *
     * @return 列总数
     */
    public int getColumnCount() {
        return grid.getColumnCount();
    }

    /**
     * 获取行数
     *
     * @return 行数
     */
    public int getRowCount() {
        return grid.getRowsCount();
    }

    /**
     * 输出行数    小计/合计行+的行
     *
     * @return
     */
    public int getOutputRowCount() {
        // Output rows can outnumber getRowCount because they include subtotal and total rows.
        // Index them with getOutputCell, not getCell.
        return grid.getOutputRows().size();
    }

    /**
     * 获取单元格
     *
     * @param rowIndex 行索引
     * @param colIndex 列索引
     * @return PWGridCellBo 单元格对象
     * @see PWGridCellBo
     */
    public PWGridCellBo getCell(int rowIndex, int colIndex) {
        // Indexes are not checked here; out-of-range handling is up to the grid and row.
        AbstractPWGridCell cell = grid.getRow(rowIndex).getCell(colIndex);
        return new PWGridCellBo(cell);
    }

    /**
     * 获取行内所有单元格
     *
     * @param rowIndex 行索引
     * @return 单元格List
     */
    public List<PWGridCellBo> getRowCell(int rowIndex) {
        AbstractPWGridRow row = grid.getRow(rowIndex);
        int columnCount = grid.getColumnCount();
        // Each call builds one new wrapper per column, so two calls give different wrapper objects
        // for the same cells.
        List<PWGridCellBo> list = new ArrayList<PWGridCellBo>(columnCount);
        for (int j = 0; j < columnCount; j++) {
            list.add(new PWGridCellBo(row.getCell(j)));
        }
        return list;
    }

    /**
     * 获取列内所有单元格
     *
     * @param colIndex 列索引
     * @return 单元格List
     */
    public List<PWGridCellBo> getColCell(int colIndex) {
        int rowCount = grid.getRowsCount();
        List<PWGridCellBo> list = new ArrayList<PWGridCellBo>(rowCount);
        for (int i = 0; i < rowCount; i++) {
            AbstractPWGridCell cell = grid.getRow(i).getCell(colIndex);
            list.add(new PWGridCellBo(cell));
        }
        return list;
    }


    /**
     * 获取输出单元格
     *
     * @param rowIndex 输出行索引
     * @param colIndex 列索引
     * @return PWGridCellBo 单元格对象
     * @see PWGridCellBo
     */
    public PWGridCellBo getOutputCell(int rowIndex, int colIndex) {
        // rowIndex counts output rows, not template rows. List.get throws
        // IndexOutOfBoundsException outside 0..getOutputRowCount()-1.
        List<AbstractPWGridRow> outputRows = grid.getOutputRows();
        AbstractPWGridCell cell = outputRows.get(rowIndex).getCell(colIndex);
        return new PWGridCellBo(cell);
    }


}
