/*
 * Event given to plugins before a grid widget is output, letting them reshape the grid itself.
 * Plugins can measure the free space to the right of and below it, insert or delete columns and
 * rows, declare merged blocks, and read cells through the PWGridBo built in the constructor. Its
 * methods use the widget's own rows and columns rather than the output rows the after-output event
 * edits. New columns and rows take their styles from a neighbouring reference. Deleting the last
 * column or row carries its outer border over to the new edge. Merges are recorded in the widget's
 * merge map and marked on the cells instead of removing cells.
 */
package kd.bos.print.core.plugin.event;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.print.core.ctrl.kdf.util.style.LineStyle;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.StyleAttributes;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridColumn;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.MergeType;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWStatRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWTitleRow;
import kd.bos.print.core.plugin.event.bo.PWGridBo;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;

public class BeforeOutputGridEvent extends BeforeOutputWidgetEvent<AbstractPWGrid> {
    /**
     * Built once from the same widget; getCell, getRowCell and getColCell at the end delegate to
     * it.
     */
    private PWGridBo gridBo;

    public BeforeOutputGridEvent(AbstractPWGrid widget) {
        super(widget);
        this.gridBo = new PWGridBo(widget);
    }


    public PWGridBo getGrid() {
        return gridBo;
    }

    @Override
    public String getWidgetKey() {
        return this.widget.getKey();
    }

    /**
     * get Grid widget Right space
     *
     * @return 节点右边预留空间宽度
     */
    public int getRightSpace() {
        // -1 marks a missing widget. Otherwise the result is the container width minus the grid's
        // x position and its summed column widths, negative when the grid overhangs.
        if (widget == null) {
            return -1;
        }
        Rectangle rectangle = widget.getRectangle();
        int x = rectangle.x;

        int columnCount = widget.getColumnCount();
        int widgetWidth = 0;
        for (int i = 0; i < columnCount; i++) {
            widgetWidth += widget.getColumn(i).getWidth();
        }

        int containerWidth = widget.getContext().getContainerWidth();

        return containerWidth - x - widgetWidth;
    }

    /**
     * get Grid widget Bottom margin. Maybe can place some widgets
     *
     * @return 节点底部预留空间高度
     */
    public int getButtomSpace() {
        // Same calculation vertically, summing row heights. Example: container height 800, y 50
        // and ten rows of 30 give 800 - 50 - 300 = 450.
        if (widget == null) {
            return -1;
        }
        Rectangle rectangle = widget.getRectangle();
        int y = rectangle.y;

        int rowsCount = widget.getRowsCount();
        int widgetHeight = 0;
        for (int i = 0; i < rowsCount; i++) {
            widgetHeight += widget.getRow(i).getHeight();
        }

        int containerHeight = widget.getContext().getContainerHeight();

        return containerHeight - y - widgetHeight;
    }


    /**
     * Grid widget 增加一列,各行单元格的样式依照前一列的内容处理
     * colWidth 区域较小时,后续增加行可能会数据大小等处理不当
     *
     * @param colWidth 列宽
     * @return 返回各行对应的新增列的单元格
     */
    public List<PWGridCellBo> addColumn(int colWidth) {
        // 增加列永远是增加到最后
        int columnCount = widget.getColumnCount();
        // insertColumn accepts index columnCount, which appends after the current last column.
        return insertColumn(columnCount, colWidth);
    }

    /**
     * Grid widget 在指定的列位置,插入一列新列
     * colWidth 区域较小时,后续增加行可能会数据大小等处理不当
     *
     * @param index    指定的列索引值(0-lastcolumn)
     * @param colWidth 列宽
     * @return 返回各行对应的新增列的单元格
     */
    public List<PWGridCellBo> insertColumn(int index, int colWidth) {
        int columnCount = widget.getColumnCount();
        // Valid positions run from 0 to columnCount inclusive, the upper bound meaning append.
        // Anything else fails with code "3" before the grid is touched.
        if (index > columnCount || index < 0) {
            throw new PrintException("3", "index over exception,columnCount=" + columnCount);
        }
        AbstractPWGridColumn pwGridColumn = widget.insertColumn(index);
        pwGridColumn.setWidth(colWidth);
        pwGridColumn.setPrintable(true);
        int rowsCount = widget.getRowsCount();
        // Re-read after the insert, so the count now includes the new column.
        columnCount = widget.getColumnCount();
        boolean isLastColumn = false;
        // The new column is last only when it was appended. Example: with 3 columns, index 3 makes
        // the count 4 and 3 == 4 - 1, so the reference is column 2. Any smaller index takes its
        // style from the column pushed to index + 1.
        if (index == columnCount - 1) {
            isLastColumn = true;
        }
        List<PWGridCellBo> cellBOList = new ArrayList<>(rowsCount);
        for (int i = 0; i < rowsCount; i++) {
            AbstractPWGridCell cell = widget.getRow(i).getCell(index);
            AbstractPWGridCell referCell = widget.getRow(i).getCell(isLastColumn ? index - 1 : index + 1);
            // The new cell receives the reference cell's style before that reference is changed
            // below, so an appended column takes over the old last column's right border.
            cell.setStyle(referCell.getStyle());
            cell.setPrintable(true);

            // 在设置最后列后一列时(引用列), 把右侧边模线修改为无
            if (isLastColumn) {
                // The old last column loses its right border while the new last column keeps it,
                // so the grid's outer edge moves to the new column.
                StyleAttributes newAttribute = referCell.getStyle().getNewAttribute();
                newAttribute.setBorderLineStyle(Styles.Position.RIGHT, LineStyle.NULL_LINE);
                referCell.setStyle(Styles.getStyle(newAttribute));
            }

            cellBOList.add(new PWGridCellBo(cell));
        }

        return cellBOList;
    }

    /**
     * 删除Grid widget 的指定列
     *
     * @param colIndex 列索引 
     */
    public void delColumn(int colIndex) {
        int columnCount = widget.getColumnCount();
        // A one-column grid is refused with code "-1", since deleting its column would leave no
        // columns.
        if (columnCount == 1) {
            throw new PrintException("-1", "Grid is only on Column,Not support to delete.");
        }

        // 删除一列,若为最后列，需要把新的最后一列的右边框修改为原来删除列的右边框
        if (colIndex == columnCount - 1) {
            // When the last column is deleted, the column to its left takes the deleted column's
            // right border in each row. This happens only where that column has no right border
            // and the deleted cell has one, so existing borders are never overwritten.
            int rowsCount = widget.getRowsCount();

            for (int i = 0; i < rowsCount; i++) {
                AbstractPWGridCell targetCell = widget.getRow(i).getCell(colIndex - 1); // 目标列
                AbstractPWGridCell referCell = widget.getRow(i).getCell(colIndex); // 引用列

                // A null cell in either column leaves that row unchanged.
                if (targetCell != null && referCell != null) {
                    LineStyle tarRBorderStyle = targetCell.getStyle().getBorderLineStyle(Styles.Position.RIGHT);
                    LineStyle refRBorderStyle = referCell.getStyle().getBorderLineStyle(Styles.Position.RIGHT);

                    if (tarRBorderStyle == LineStyle.NULL_LINE && refRBorderStyle != LineStyle.NULL_LINE) {
                        StyleAttributes newAttribute = targetCell.getStyle().getNewAttribute();
                        newAttribute.setBorderLineStyle(Styles.Position.RIGHT, refRBorderStyle);
                        targetCell.setStyle(Styles.getStyle(newAttribute));
                    }
                }
            }
        }

        // The border copy runs first because the deleted column's cells are its source.
        widget.delColumn(colIndex);
    }


    /**
     * Grid widget 增加一行,各单元格的样式若为上一行使用上一行
     * rowHeight 区域较小时,后续增加数据行可能样式及数据大小处理不当
     *
     * @return 返回一行对应的新增后的单元格
     */
    public List<PWGridCellBo> addRow(int rowHeight) {
        // Using the row count as the index makes insertRow append after the last row.
        int rowIndex = widget.getRowsCount();
        return insertRow(rowIndex, rowHeight);
    }

    /**
     * Grid widget 在指定的位置插入一行
     * rowHeight 区域较小时,后续增加数据行可能样式及数据大小处理不当
     *
     * @param index     指定行索引(0-lastRow)
     * @param rowHeight 行高
     * @return 指定行对应的新增后单元格
     */
    public List<PWGridCellBo> insertRow(int index, int rowHeight) {
        int rowCount = widget.getRowsCount();
        // At least one row must exist, because the new row copies its cell styles from a
        // neighbouring row.
        if (rowCount <= 0) {
            throw new PrintException("3", "DataGrid Rows is Zero.");
        }

        // Valid positions are 0 to rowCount inclusive, the upper bound meaning append; errors use
        // code "3".
        if (index > rowCount || index < 0) {
            throw new PrintException("3", "index over exception,rowCount=" + rowCount);
        }

        int detailRowIndex = -1;
        // Only a PWDataGrid can yield a detail row; other grids leave detailRowIndex at -1 and
        // always get a title-type row.
        PWDetailRow detailRow = findDetailRow(widget);
        if (detailRow != null) {
            detailRowIndex = detailRow.getRowIndex();
        }

        AbstractPWGridRow row = null;
        // 插入行的位置在明细行之后时使用行类型3，否则使用行类型1
        if (detailRowIndex != -1 && index > detailRowIndex) {
            // Example: with the detail row at index 2, index 3 or later inserts a
            // PWStatRow.ROW_TYPE row, while index 2 inserts a title row ahead of the detail row.
            row = widget.insertRow(PWStatRow.ROW_TYPE, index);
        } else {
            row = widget.insertRow(PWTitleRow.ROW_TYPE, index);
        }

        // The new row gets a generated string id, is marked printable and takes the requested
        // height.
        row.setId(DB.genStringId("noTable"));
        row.setPrintable(true);
        row.setHeight(rowHeight);

        // Re-read so the count includes the inserted row. When appending, the reference is the
        // previous row; otherwise it is the row now at index + 1, the one pushed down.
        rowCount = widget.getRowsCount();
        int cellCount = row.getCellCount();
        AbstractPWGridRow referRow = null;
        if (index == rowCount - 1) {
            // 插入到最后时以前一行为引用行
            referRow = widget.getRow(index - 1);
        } else {
            referRow = widget.getRow(index + 1);
        }

        List<PWGridCellBo> cellBOList = new ArrayList<>(cellCount);
        for (int i = 0; i < cellCount; i++) {
            AbstractPWGridCell cell = row.getCell(i);
            cell.setPrintable(true);
            // Each new cell gets a new Style built from the attributes of the reference cell in
            // the same column position; the cell count comes from the new row.
            StyleAttributes newAttribute = referRow.getCell(i).getStyle().getNewAttribute();
            cell.setStyle(Styles.getStyle(newAttribute));
            cellBOList.add(new PWGridCellBo(cell));
        }
        return cellBOList;

    }

    /**
     * Deletes that row from the grid.
     *
     * @param rowIndex 行索引
     */
    public void delRow(int rowIndex) {

        int rowCount = widget.getRowsCount();
        int columnCount = widget.getColumnCount();

        // 最后一行时,调整底部边框
        if (rowIndex == rowCount - 1) {

            // Only deleting the last row moves its bottom border to the row above, and only where
            // that row has none and the deleted row has one. Other deletions go straight to
            // widget.delRow.
            AbstractPWGridRow referRow = widget.getRow(rowIndex); // 引用行
            AbstractPWGridRow targetRow = widget.getRow(rowIndex - 1); // 目标行

            for (int i = 0; i < columnCount; i++) {
                AbstractPWGridCell targetCell = targetRow.getCell(i);
                AbstractPWGridCell referCell = referRow.getCell(i);

                // A null cell in either row leaves that column unchanged.
                if (targetCell != null && referCell != null) {
                    LineStyle tarRBorderStyle = targetCell.getStyle().getBorderLineStyle(Styles.Position.BOTTOM);
                    LineStyle refRBorderStyle = referCell.getStyle().getBorderLineStyle(Styles.Position.BOTTOM);

                    if (tarRBorderStyle == LineStyle.NULL_LINE && refRBorderStyle != LineStyle.NULL_LINE) {
                        StyleAttributes newAttribute = targetCell.getStyle().getNewAttribute();
                        newAttribute.setBorderLineStyle(Styles.Position.BOTTOM, refRBorderStyle);
                        targetCell.setStyle(Styles.getStyle(newAttribute));
                    }
                }
            }

        }

        widget.delRow(rowIndex);
    }

    /**
     * find detail row in grid
     */
    private PWDetailRow findDetailRow(AbstractPWGrid grid) {
        // Only a PWDataGrid has a detail row, so other grids return null.
        if (!(grid instanceof PWDataGrid)) {
            return null;
        }
        // Returns the first PWDetailRow in row order, or null when there is none.
        int rowCount = grid.getRowsCount();
        for (int i = 0; i < rowCount; i++) {
            // Rows are read from widget rather than the grid argument; the only caller passes
            // widget itself.
            AbstractPWGridRow row = widget.getRow(i);
            if (row instanceof PWDetailRow) {
                return (PWDetailRow) row;
            }
        }
        return null;
    }


    /**
     * add Merge [Cells]
     *
     * @param mergeBlock 合并信息
     */
    public void addMerge(MergeBlock mergeBlock) {
        Map<String, MergeBlock> mergeBlocks = widget.getMergeBlocks();

        int columnStart = mergeBlock.getLeft();
        int colunmEnd = mergeBlock.getRight();
        int rowStart = mergeBlock.getTop();
        int rowEnd = mergeBlock.getBottom();

        // Every row of the block is checked first. A block touching a detail row is therefore
        // rejected with code "3" before the merge map or any cell changes.
        for (int rowIndex = rowStart; rowIndex <= rowEnd; rowIndex++) {
            if (widget.getRow(rowIndex) instanceof PWDetailRow) {
                throw new PrintException("3", "PWDetailRow is unsupport to Merge");
            }
        }

        // Keyed by the top-left position, so top 1 and left 2 give "1_2"; a second block with the
        // same top-left corner replaces the first in the map.
        mergeBlocks.put(rowStart + "_" + columnStart, mergeBlock);

        int columnCount = widget.getColumnCount();
        int rowsCount = widget.getRowsCount();

        for (int rowIndex = rowStart; rowIndex <= rowEnd; rowIndex++) {
            // Cells are kept and only marked: the top-left one as Merged and every other one as
            // BeMerged. Each of them gets a reference to the same MergeBlock.
            for (int colIndex = columnStart; colIndex <= colunmEnd; colIndex++) {
                AbstractPWGridRow row = widget.getRow(rowIndex);
                if (row instanceof PWDetailRow) {
                    throw new PrintException("3", "PWDetailRow is unsupport to Merge");
                }

                AbstractPWGridCell cell = row.getCell(colIndex);
                Style style = cell.getStyle();

                // At the block's first cell, row is the block's top row. The right border is read
                // from that row's last block column and the bottom border from the last block
                // row's first column. Only a missing border on the grid's right or bottom edge is
                // filled from those cells.
                if (rowIndex == rowStart && colIndex == columnStart) {
                    cell.setMergeType(MergeType.Merged);

                    StyleAttributes newAttribute = null;

                    // 在设置最后列最右侧边模线
                    if (colunmEnd == columnCount - 1) {
                        LineStyle borderRLineStyle = style.getBorderLineStyle(Styles.Position.RIGHT);
                        if (borderRLineStyle == LineStyle.NULL_LINE) {
                            newAttribute = style.getNewAttribute();
                            newAttribute.setBorderLineStyle(Styles.Position.RIGHT, row.getCell(colunmEnd).getStyle().getBorderLineStyle(Styles.Position.RIGHT));
                            cell.setStyle(Styles.getStyle(newAttribute));
                        }
                    }

                    // 设置最后行底部边线
                    if (rowEnd == rowsCount - 1) {
                        if (newAttribute == null) newAttribute = style.getNewAttribute();
                        LineStyle borderBLineStyle = style.getBorderLineStyle(Styles.Position.BOTTOM);
                        if (borderBLineStyle == LineStyle.NULL_LINE) {
                            newAttribute.setBorderLineStyle(Styles.Position.BOTTOM, widget.getRow(rowEnd).getCell(columnStart)
                                    .getStyle().getBorderLineStyle(Styles.Position.BOTTOM));
                        }
                    }

                    if (newAttribute != null) cell.setStyle(Styles.getStyle(newAttribute));

                } else {
                    cell.setMergeType(MergeType.BeMerged);
                }

                cell.setMergeBlock(mergeBlock);
            }
        }

    }

    /**
     * get Cell BO by rowIndex & cellIndex
     *
     * @param rowIndex  行索引
     * @param cellIndex 列索引
     */
    public PWGridCellBo getCell(int rowIndex, int cellIndex) {
        // These three getters delegate to the wrapper built in the constructor.
        return this.gridBo.getCell(rowIndex, cellIndex);
    }

    /**
     * get a row Cells
     *
     * @param rowIndex 行索引
     */
    public List<PWGridCellBo> getRowCell(int rowIndex) {
        return this.gridBo.getRowCell(rowIndex);
    }

    /**
     * get a col Cells
     *
     * @param colIndex 列索引
     */
    public List<PWGridCellBo> getColCell(int colIndex) {
        return this.gridBo.getColCell(colIndex);
    }

}
