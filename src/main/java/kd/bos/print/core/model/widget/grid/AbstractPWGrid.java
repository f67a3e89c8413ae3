package kd.bos.print.core.model.widget.grid;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.context.WidgetExecuteContext;
import kd.bos.print.core.model.widget.grid.datagrid.context.GridExecuteContext;

/**
 * A print grid. Its design rows and columns are the template; while it is output, the runner
 * adds output rows (copies of design rows filled with values) which are then cached per page.
 * Sizes are in lom (0.1 mm).
 *
 * @param <R> the row type of the grid
 */
public abstract class AbstractPWGrid<R extends AbstractPWGridRow> extends AbstractPrintWidget {

    private static final long serialVersionUID = 1L;

    private List<AbstractPWGridColumn> columns = new ArrayList<>();
    private List<R> rows = new ArrayList<>();
    private List<R> outputRows = new ArrayList<>();
    // 实际输出的列（如横向子表格展开后的列）；为空时按设计列输出
    private List<AbstractPWGridColumn> outputColumns = new ArrayList<>();
    // 合并块，键为"上行号_左列号"
    private Map<String, MergeBlock> mergeBlocks = new LinkedHashMap<>();
    // 不输出空白行
    private boolean notBlankRow;

    /**
     * A new row of the given type (1 title, 2 detail, 3 statistics, 4 group), without cells.
     */
    public abstract R createRow(int rowType);

    /**
     * A new empty cell of this kind of grid.
     */
    public abstract AbstractPWGridCell createCell();

    /**
     * A new column of this kind of grid.
     */
    public abstract AbstractPWGridColumn createColumn();

    @Override
    protected WidgetExecuteContext createContext() {
        return new GridExecuteContext();
    }

    @Override
    public GridExecuteContext getContext() {
        return (GridExecuteContext) super.getContext();
    }

    // ---------------------------------------------------------------- columns

    public int getColumnCount() {
        return columns.size();
    }

    public AbstractPWGridColumn getColumn(int index) {
        return columns.get(index);
    }

    public void addColumn(AbstractPWGridColumn column) {
        columns.add(column);
    }

    public List<AbstractPWGridColumn> getColumns() {
        return columns;
    }

    public List<AbstractPWGridColumn> getOutputColumns() {
        return outputColumns;
    }

    public void setOutputColumns(List<AbstractPWGridColumn> outputColumns) {
        this.outputColumns = outputColumns == null ? new ArrayList<>() : outputColumns;
    }

    /**
     * Inserts a new column at the index (0 to the column count, which appends) and a new empty
     * cell at that index in every design row. Merge blocks lying right of the index move one
     * column right.
     */
    public AbstractPWGridColumn insertColumn(int index) {
        AbstractPWGridColumn column = createColumn();
        columns.add(index, column);
        for (R row : rows) {
            AbstractPWGridCell cell = createCell();
            cell.setRowIndex(row.getRowIndex());
            row.insertCell(index, cell);
        }
        shiftMergeBlocks(false, index, 1);
        return column;
    }

    /**
     * Removes the column and its cell in every design row. Merge blocks lying right of it move
     * one column left.
     */
    public void delColumn(int index) {
        columns.remove(index);
        for (R row : rows) {
            row.removeCell(index);
        }
        shrinkMergeBlocksAt(false, index);
        shiftMergeBlocks(false, index + 1, -1);
    }

    // ---------------------------------------------------------------- rows

    public int getRowsCount() {
        return rows.size();
    }

    public R getRow(int index) {
        return rows.get(index);
    }

    /**
     * Appends a design row and numbers it.
     */
    public void addRow(R row) {
        row.setRowIndex(rows.size());
        rows.add(row);
    }

    public List<R> getRows() {
        return rows;
    }

    /**
     * Inserts a new design row of the given type at the index (0 to the row count, which
     * appends), with one new empty cell per column. Later rows are renumbered and merge blocks
     * lying below the index move one row down.
     */
    public R insertRow(int rowType, int index) {
        R row = createRow(rowType);
        for (int i = 0; i < columns.size(); i++) {
            AbstractPWGridCell cell = createCell();
            row.addCell(cell);
        }
        rows.add(index, row);
        renumberRows();
        shiftMergeBlocks(true, index, 1);
        return row;
    }

    /**
     * Removes the design row; later rows are renumbered and merge blocks lying below it move one
     * row up.
     */
    public void delRow(int index) {
        rows.remove(index);
        renumberRows();
        shrinkMergeBlocksAt(true, index);
        shiftMergeBlocks(true, index + 1, -1);
    }

    /**
     * Blocks that start on the removed row or column lose it: they shrink by one, their new first
     * cell showing the block, or are dropped when they covered only that row or column.
     */
    private void shrinkMergeBlocksAt(boolean byRow, int index) {
        for (MergeBlock block : new ArrayList<>(mergeBlocks.values())) {
            if (byRow && block.getTop() == index) {
                if (block.getBottom() > index) {
                    block.setBottom(block.getBottom() - 1);
                    rows.get(index).getCell(block.getLeft()).setMergeType(MergeType.Merged);
                } else {
                    mergeBlocks.values().remove(block);
                }
            } else if (!byRow && block.getLeft() == index) {
                if (block.getRight() > index) {
                    block.setRight(block.getRight() - 1);
                    rows.get(block.getTop()).getCell(index).setMergeType(MergeType.Merged);
                } else {
                    mergeBlocks.values().remove(block);
                }
            }
        }
    }

    /**
     * Moves the merge blocks that start at or after the index by the step, rows or columns, and
     * keys the map again by the new top-left cells. The cells refer to the same block objects, so
     * they follow.
     */
    private void shiftMergeBlocks(boolean byRow, int index, int step) {
        if (mergeBlocks.isEmpty()) {
            return;
        }
        List<MergeBlock> blocks = new ArrayList<>(mergeBlocks.values());
        for (MergeBlock block : blocks) {
            if (byRow && block.getTop() >= index) {
                block.setTop(block.getTop() + step);
                block.setBottom(block.getBottom() + step);
            } else if (!byRow && block.getLeft() >= index) {
                block.setLeft(block.getLeft() + step);
                block.setRight(block.getRight() + step);
            }
        }
        mergeBlocks.clear();
        for (MergeBlock block : blocks) {
            mergeBlocks.put(block.getTop() + "_" + block.getLeft(), block);
        }
    }

    private void renumberRows() {
        for (int i = 0; i < rows.size(); i++) {
            R row = rows.get(i);
            row.setRowIndex(i);
            for (int j = 0; j < row.getCellCount(); j++) {
                AbstractPWGridCell cell = row.getCell(j);
                if (cell != null) {
                    cell.setRowIndex(i);
                }
            }
        }
    }

    // ---------------------------------------------------------------- output

    /**
     * The rows output since the last page was cached; the list is the grid's own.
     */
    public List<R> getOutputRows() {
        return outputRows;
    }

    public R getOutputRow(int index) {
        return outputRows.get(index);
    }

    public void outputRow(R row) {
        outputRows.add(row);
    }

    // ---------------------------------------------------------------- state

    /**
     * The grid's merge blocks keyed "top_left", for example "2_3"; the map is the grid's own.
     */
    public Map<String, MergeBlock> getMergeBlocks() {
        return mergeBlocks;
    }

    public boolean isNotBlankRow() {
        return notBlankRow;
    }

    public void setNotBlankRow(boolean notBlankRow) {
        this.notBlankRow = notBlankRow;
    }

    /**
     * The design row being output.
     */
    public int getRowCursor() {
        return getContext().getRowCursor();
    }

    public void addRowCursor() {
        GridExecuteContext context = getContext();
        context.setRowCursor(context.getRowCursor() + 1);
    }

    /**
     * A deep copy of the template: columns, design rows with their cells, merge blocks and
     * output columns are copied, and the copied cells refer to the copied blocks. The copy starts
     * with no output rows, so the rows of one page can be put into it.
     */
    @SuppressWarnings("unchecked")
    @Override
    public AbstractPWGrid<R> copy() {
        AbstractPWGrid<R> copy = (AbstractPWGrid<R>) super.copy();
        copy.columns = copyColumns(columns);
        copy.outputColumns = copyColumns(outputColumns);
        Map<MergeBlock, MergeBlock> blockCopies = new IdentityHashMap<>();
        copy.mergeBlocks = new LinkedHashMap<>();
        for (Map.Entry<String, MergeBlock> entry : mergeBlocks.entrySet()) {
            copy.mergeBlocks.put(entry.getKey(), copyBlock(entry.getValue(), blockCopies));
        }
        copy.rows = new ArrayList<>(rows.size());
        for (R row : rows) {
            R rowCopy = (R) row.deepCopy();
            for (int i = 0; i < rowCopy.getCellCount(); i++) {
                AbstractPWGridCell cell = rowCopy.getCell(i);
                if (cell != null && cell.getMergeBlock() != null) {
                    cell.setMergeBlock(copyBlock(cell.getMergeBlock(), blockCopies));
                }
            }
            copy.rows.add(rowCopy);
        }
        copy.outputRows = new ArrayList<>();
        return copy;
    }

    private static MergeBlock copyBlock(MergeBlock block, Map<MergeBlock, MergeBlock> blockCopies) {
        if (block == null) {
            return null;
        }
        return blockCopies.computeIfAbsent(block,
                b -> new MergeBlock(b.getTop(), b.getLeft(), b.getBottom(), b.getRight()));
    }

    private static List<AbstractPWGridColumn> copyColumns(List<AbstractPWGridColumn> columns) {
        List<AbstractPWGridColumn> copies = new ArrayList<>(columns.size());
        for (AbstractPWGridColumn column : columns) {
            copies.add(column == null ? null : column.copy());
        }
        return copies;
    }
}
