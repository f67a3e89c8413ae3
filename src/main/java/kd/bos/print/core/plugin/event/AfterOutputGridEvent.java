/*
 * Event handed to plugins after a grid widget has produced its output rows. Plugins can read the
 * free width to the right of the grid, merge blocks of output cells, restyle whole rows or
 * columns, and strip vertical or horizontal borders. Every editing method works directly on the
 * list returned by widget.getOutputRows(). addMerge removes merged-away cells by setting them to
 * null, and the row, column and border methods skip null cells, so they stay usable after a merge.
 * The PWGridBo wrapper is built once in the constructor over the same widget.
 */
package kd.bos.print.core.plugin.event;

import io.searchbox.strings.StringUtils;

import java.awt.Rectangle;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.print.core.ctrl.kdf.util.style.LineStyle;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.StyleAttributes;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.model.widget.StyleKey;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.plugin.event.bo.PWGridBo;
import kd.bos.print.core.plugin.event.bo.PWGridCellBo;
import kd.sdk.annotation.SdkInternal;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class AfterOutputGridEvent extends AfterOutputWidgetEvent<AbstractPWGrid> {

    /**
     * Wrapper over the same widget, created once in the constructor and returned by getGrid.
     */
    private PWGridBo gridBo;

    public AfterOutputGridEvent(AbstractPWGrid widget) {
        super(widget);
        this.gridBo = new PWGridBo(widget);
    }

    /**
     * get report grid widget
     * 该方法暂时不开放，后续可能会删掉
     */
    @Deprecated
    @SdkInternal
    public AbstractPWGrid getWidget() {
        return this.widget;
    }

    /**
     * get Grid bo.
     */
    public PWGridBo getGrid() {
        return gridBo;
    }


    /**
     * get Grid widget Right space that maybe used to change widget
     *
     * @return 节点右边预留空间宽度
     */
    public int getRightSpace() {
        // A missing widget yields -1; a grid wider than the space left also gives a negative
        // value.
        if (widget == null) {
            return -1;
        }
        Rectangle rectangle = widget.getRectangle();
        int x = rectangle.x;

        int columnCount = widget.getColumnCount();
        // The width is the sum of all column widths, not the widget rectangle's width. Example:
        // container 600, x 20 and columns 100, 150 and 200 give 600 - 20 - 450 = 130.
        int widgetWidth = 0;
        for (int i = 0; i < columnCount; i ++) {
            widgetWidth += widget.getColumn(i).getWidth();
        }

        int containerWidth = widget.getContext().getContainerWidth();

        return containerWidth - x - widgetWidth;
    }

    public PWGridCellBo addMerge(MergeBlock mergeBlock) {
        // Delegates with a null merge value, so the merged cell keeps the top-left cell's current
        // text.
        return addMerge(mergeBlock, null);
    }

    /**
     * 增加合并单元格
     *
     * @param mergeBlock 合并信息
     * @param mergeValue 合并数据值
     */
    public PWGridCellBo addMerge(MergeBlock mergeBlock, String mergeValue) {
        // Block bounds are inclusive on all four sides and are used directly as indexes into the
        // output rows, so they must lie inside the grid. columnCount and rowCount below decide
        // whether the block touches the grid's right or bottom edge.
        int columnStart = mergeBlock.getLeft();
        int colunmEnd = mergeBlock.getRight();
        int rowStart = mergeBlock.getTop();
        int rowEnd = mergeBlock.getBottom();

        List<AbstractPWGridRow> outputRows = widget.getOutputRows();
        int columnCount = widget.getColumnCount();
        int rowCount = outputRows.size();

        int rowHeight = 0;
        int columnWidth = 0;
        // Example: a block over rows 1-2 and columns 0-1 adds both row heights and sums the widths
        // of cells (1,0) and (1,1). It sets cells (1,1), (2,0) and (2,1) to null, leaving (1,0) as
        // the merged cell.
        for (int rowIndex = rowStart; rowIndex <= rowEnd; rowIndex++) {
            rowHeight += outputRows.get(rowIndex).getHeight(); // 增加行高度
            for (int colIndex = columnStart; colIndex <= colunmEnd; colIndex++) {
                // 统一处理最上层及最左侧
                AbstractPWGridCell cell = outputRows.get(rowStart).getCell(colIndex);

                if (rowIndex == rowStart) {
                    // Widths are summed on the first row only, before the step below nulls those cells.
                    // Reordering the two steps would leave nothing to measure.
                    columnWidth += cell.getRectangle().width;  // 增加列宽度
                }

                // This branch runs at the very first iteration, before any cell is nulled, so it
                // can still read the border of the block's last column and last row. Only a
                // missing outer border on the grid's right or bottom edge is copied in; a block
                // inside the grid keeps its own borders.
                if (rowIndex == rowStart && colIndex == columnStart) {
                    Style style = cell.getStyle();
                    StyleAttributes newAttribute = null;

                    // 在设置最后列最右侧边模线
                    if (colunmEnd == columnCount - 1) {
                        LineStyle borderRLineStyle = style.getBorderLineStyle(Styles.Position.RIGHT);
                        if (borderRLineStyle == LineStyle.NULL_LINE) {
                            newAttribute = style.getNewAttribute();
                            newAttribute.setBorderLineStyle(Styles.Position.RIGHT, outputRows.get(rowStart).getCell(colunmEnd).getStyle().getBorderLineStyle(Styles.Position.RIGHT));
                            cell.setStyle(Styles.getStyle(newAttribute));
                        }
                    }

                    // 设置最后行底部边线
                    if (rowEnd == rowCount - 1) {
                        if (newAttribute == null) newAttribute = style.getNewAttribute();
                        LineStyle borderBLineStyle = style.getBorderLineStyle(Styles.Position.BOTTOM);
                        if (borderBLineStyle == LineStyle.NULL_LINE) {
                            newAttribute.setBorderLineStyle(Styles.Position.BOTTOM, outputRows.get(rowEnd).getCell(columnStart)
                                    .getStyle().getBorderLineStyle(Styles.Position.BOTTOM));
                        }
                    }

                    // 最后统一处理一次
                    if (newAttribute != null) cell.setStyle(Styles.getStyle(newAttribute));
                }

                // Every cell of the block except the top-left one is removed from its output row,
                // so the merged cell alone is printed across the block.
                if (rowIndex != rowStart || colIndex != columnStart) {
                    outputRows.get(rowIndex).setCell(colIndex, null);
                }
            }
        }
        // columnWidth comes from the block's first row only, while rowHeight sums every row of the
        // block.
        AbstractPWGridCell cell = outputRows.get(rowStart).getCell(columnStart);
        Rectangle rectangle = cell.getRectangle();
        rectangle.width = columnWidth;
        rectangle.height = rowHeight;

        // 设置合并后的值，默认为空
        if (StringUtils.isNotBlank(mergeValue)) {
            cell.setOutputText(mergeValue);
        }
        return new PWGridCellBo(cell);
    }

    /**
     * 设置一行单元格的样式
     */
    public void setRowStyle(StyleKey styleKey, Object value, int rowIndex) {
        // Does nothing unless the widget is a grid; a null widget also fails the instanceof test.
        if (!this.isGrid()) {
            return;
        }
        List<AbstractPWGridRow> outputRows = widget.getOutputRows();
        // rowIndex indexes the output rows, and the value is written as a raw property under
        // styleKey.getKey().
        AbstractPWGridRow row = outputRows.get(rowIndex);
        int cellCount = row.getCellCount();
        for (int i = 0; i < cellCount; i++) {
            AbstractPWGridCell cell = row.getCell(i);
            // The same key and value are applied to every non-null cell of the row.
            if (cell == null) continue;
            cell.setProperty(styleKey.getKey(), value);
        }
    }

    /**
     * 设置一行单元格的样式, styles以枚举为键
     */
    public void setRowStyle(EnumMap<StyleKey, Object> styles, int rowIndex) {
        // Each map entry is written to each non-null cell, visiting keys in the EnumMap's
        // enum-constant order.
        if (!this.isGrid()) {
            return;
        }
        List<AbstractPWGridRow> outputRows = this.widget.getOutputRows();
        AbstractPWGridRow row = outputRows.get(rowIndex);
        int cellCount = row.getCellCount();
        for (int i = 0; i < cellCount; i++) {
            AbstractPWGridCell cell = row.getCell(i);
            if (cell == null) continue;
            for (Map.Entry<StyleKey, Object> entry : styles.entrySet()) {
                cell.setProperty(entry.getKey().getKey(), entry.getValue());
            }
        }
    }

    /**
     * 设置一列单元格的样式
     *
     * @param styleKey 样式类型
     * @param value    属性值
     * @param cellIndex 列索引
     */
    public void setColStyle(StyleKey styleKey, Object value, int cellIndex) {
        if (!this.isGrid()) {
            return;
        }
        List<AbstractPWGridRow> outputRows = this.widget.getOutputRows();
        // Walks every output row but touches only the cell at cellIndex; a null cell there, such
        // as one removed by addMerge, is skipped.
        for (AbstractPWGridRow row : outputRows) {
            AbstractPWGridCell cell = row.getCell(cellIndex);
            if (cell == null) continue;
            cell.setProperty(styleKey.getKey(), value);
        }
    }

    /**
     * 设置一列单元格的样式，styles以枚举为键
     */
    public void setColStyle(EnumMap<StyleKey, Object> styles, int cellIndex) {
        if (!this.isGrid()) {
            return;
        }
        List<AbstractPWGridRow> outputRows = this.widget.getOutputRows();
        for (AbstractPWGridRow row : outputRows) {
            AbstractPWGridCell cell = row.getCell(cellIndex);
            if (cell == null) continue;
            // Same as the single-key overload, applying every map entry to each non-null cell of
            // the column.
            for (Map.Entry<StyleKey, Object> entry : styles.entrySet()) {
                cell.setProperty(entry.getKey().getKey(), entry.getValue());
            }
        }
    }

    /**
     * 取消所有单元格中的纵向边框线
     */
    public void cancleVerticalBorder() {
        if (!this.isGrid()) {
            return;
        }
        List<AbstractPWGridRow> outputRows = this.widget.getOutputRows();
        for (AbstractPWGridRow row : outputRows) {
            int cellCount = row.getCellCount();
            for (int i = 0; i < cellCount; i++) {
                AbstractPWGridCell cell = row.getCell(i);
                if (cell != null) {
                    // Widths drop to 0 on both sides of every remaining cell, the first and last
                    // columns included.
                    cell.setProperty("border-left-width", 0);
                    cell.setProperty("border-right-width", 0);
                }
            }
        }
    }

    /**
     * 取消所有单元格中的横向边框
     */
    public void cancleHorizontalBorder() {
        if (!this.isGrid()) {
            return;
        }
        List<AbstractPWGridRow> outputRows = this.widget.getOutputRows();
        for (AbstractPWGridRow row : outputRows) {
            int cellCount = row.getCellCount();
            for (int i = 0; i < cellCount; i++) {
                AbstractPWGridCell cell = row.getCell(i);
                if (cell != null) {
                    // Same approach for horizontal lines: top and bottom widths go to 0 on every
                    // non-null cell, the first and last output rows included.
                    cell.setProperty("border-top-width", 0);
                    cell.setProperty("border-bottom-width", 0);
                }
            }
        }
    }

    /**
     * Shared guard for the editing methods; instanceof is false for null, so a missing widget is
     * rejected too.
     */
    private boolean isGrid() {
        if (this.widget instanceof AbstractPWGrid) {
            return true;
        }
        return false;
    }



}
