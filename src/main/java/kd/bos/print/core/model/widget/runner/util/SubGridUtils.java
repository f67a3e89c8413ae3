/*
 * Two helpers for grids with sub-grids: dealBlankRow collapses a blank output row and gives its
 * height back to the grid's adjustable height, and checkVSubGrid tells whether the sub-grids
 * expand downward.
 */
package kd.bos.print.core.model.widget.runner.util;

import java.util.List;

import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;

/**
 * 子表格(联动分表)输出的辅助处理
 */
public final class SubGridUtils {

    private SubGridUtils() {
    }

    /**
     * 明细行没有子表格数据时按空白行处理：表格设为不输出空白行，且该输出行为空白行时，
     * 收起该行(高度归0、单元格清空)，其高度还给表格的可调整高度。
     */
    public static void dealBlankRow(PWDataGrid outputGrid, AbstractPWGridRow outputRow) {
        if (outputGrid == null || outputRow == null || !outputGrid.isNotBlankRow() || !outputRow.isBlankRow()) {
            return;
        }
        int height = outputRow.getHeight();
        // The row height is read and added before it is zeroed; a 30-high row with 100 adjustable
        // makes 130.
        outputGrid.getContext().setMaxHeightToAdjust(outputGrid.getContext().getMaxHeightToAdjust() + height);
        outputRow.setHeight(0);
        for (int i = 0; i < outputRow.getCellCount(); i++) {
            // Cells are set to null rather than removed, so the row keeps its cell count.
            outputRow.setCell(i, null);
        }
    }

    /**
     * 表格是否带向下展开的子表格
     */
    public static boolean checkVSubGrid(PWDataGrid outputGrid) {
        if (outputGrid == null) {
            return false;
        }
        List<PWDataGrid> subDataGrids = outputGrid.getSubDataGrids();
        // Only the first sub-grid's direction is checked.
        return subDataGrids != null && !subDataGrids.isEmpty()
                && PWDataGrid.DIRECTION_BOTTOM.equals(subDataGrids.get(0).getSubGridDirection());
    }
}
