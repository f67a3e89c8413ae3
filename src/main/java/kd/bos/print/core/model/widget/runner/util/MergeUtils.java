/*
 * Helpers for grid output when a merged block of cells crosses a page break. canChangeMergeType
 * picks the one covered cell on a page's first row that takes over the block, and
 * getMergeAddHeight measures whether a merge reaches into the next output row.
 * adjustMergeCellStyle gives a cut-off merged cell a bottom border. All three read MergeBlock
 * bounds, using getLeft as a cell index and getTop or getBottom as row indexes of the grid.
 */
package kd.bos.print.core.model.widget.runner.util;

import java.awt.Color;

import kd.bos.print.core.ctrl.kdf.util.style.LineStyle;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.StyleAttributes;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.model.widget.StyleAccess;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.MergeType;

/**
 * 合并单元格跨页输出时的辅助计算
 */
public final class MergeUtils {

    private MergeUtils() {
    }

    /**
     * 一页的首行上，被纵向合并覆盖的单元格(合并块的首行在前一页)是否改作本页的合并单元格：
     * 只有合并块最左列的单元格改，使合并区域在本页也画成一格。
     */
    public static boolean canChangeMergeType(AbstractPWGridCell cell, int columnIndex) {
        // A null cell, or any cell not covered by a merge, returns false.
        if (cell == null || cell.getMergeType() != MergeType.BeMerged) {
            return false;
        }
        MergeBlock block = cell.getMergeBlock();
        // Horizontal-only merges, and covered cells right of the block's left column, stay
        // covered; so in one row only the cell at the block's left column can take over the block.
        return block != null && block.isVerticalMerge() && columnIndex == block.getLeft();
    }

    /**
     * 合并单元格向下延伸到下一输出行时增加的高度：下一行在合并块最左列的单元格属于同一合并块时，
     * 加上该输出行的高度，否则为0。
     */
    public static int getMergeAddHeight(AbstractPWGrid grid, AbstractPWGridRow nextRow, MergeBlock block) {
        // A block whose left column lies past the row's last cell cannot continue in that row, and
        // the guard also keeps getCell within range.
        if (nextRow == null || block == null || block.getLeft() >= nextRow.getCellCount()) {
            return 0;
        }
        AbstractPWGridCell nextCell = nextRow.getCell(block.getLeft());
        if (nextCell == null || nextCell.getMergeType() != MergeType.BeMerged) {
            return 0;
        }
        MergeBlock nextBlock = nextCell.getMergeBlock();
        // Blocks are matched by their top-left corner. A covered cell from another block in the
        // same column adds nothing; for example, block top 3 left 2 against a next cell's block
        // top 5 left 2 gives 0.
        if (nextBlock == null || nextBlock.getTop() != block.getTop() || nextBlock.getLeft() != block.getLeft()) {
            return 0;
        }
        // Only this one next row is measured; if it is 20 high and in the same block, the merge
        // grows by 20.
        return nextRow.getHeight();
    }

    /**
     * 纵向合并单元格在页底被截断时，单元格的下边框取合并块末行的设计单元格的下边框；
     * 设计单元格无下边框时取表格的下边框。
     */
    public static void adjustMergeCellStyle(AbstractPWGrid grid, AbstractPWGridCell cell) {
        // cell must not be null, since its block is read before any check.
        MergeBlock block = cell.getMergeBlock();
        if (grid == null || block == null) {
            return;
        }
        LineStyle lineStyle = null;
        Color color = null;
        // A block bottom past the grid's last row skips the design cell and falls through to the
        // grid's border.
        if (block.getBottom() < grid.getRowsCount()) {
            AbstractPWGridRow designRow = grid.getRow(block.getBottom());
            if (block.getLeft() < designRow.getCellCount()) {
                AbstractPWGridCell designCell = designRow.getCell(block.getLeft());
                if (designCell != null && designCell.getStyle() != null) {
                    lineStyle = designCell.getStyle().getBorderLineStyle(Styles.Position.BOTTOM);
                    color = designCell.getStyle().getBorderColor(Styles.Position.BOTTOM);
                }
            }
        }
        // NULL_LINE counts as no border. The color is replaced along with the line, so both come
        // from the same source.
        if ((lineStyle == null || lineStyle == LineStyle.NULL_LINE) && grid.getStyle() != null) {
            lineStyle = grid.getStyle().getBorderLineStyle(Styles.Position.BOTTOM);
            color = grid.getStyle().getBorderColor(Styles.Position.BOTTOM);
        }
        // With no border found anywhere, the cell's style is left as it is.
        if (lineStyle == null || lineStyle == LineStyle.NULL_LINE) {
            return;
        }
        // A cell without its own style starts from the style StyleAccess gives for it.
        Style style = cell.getStyle() == null ? StyleAccess.getStyle(cell) : cell.getStyle();
        StyleAttributes sa = style.getNewAttribute();
        sa.setBorderLineStyle(Styles.Position.BOTTOM, lineStyle);
        if (color != null) {
            sa.setBorderColor(Styles.Position.BOTTOM, color);
        }
        // If no border color was found, only the line style is set, and the bottom color stays
        // whatever the attributes already hold.
        cell.setStyle(Styles.getStyle(sa));
    }
}
