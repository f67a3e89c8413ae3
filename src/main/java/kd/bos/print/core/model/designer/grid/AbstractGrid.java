package kd.bos.print.core.model.designer.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.designer.common.AbstractR1PrintObjectWidthData;

/**
 * A design grid: column widths and rows of cells, both in lom (0.1 mm), plus its merge blocks.
 * A data grid binds its data source; a layout grid leaves it empty.
 */
public abstract class AbstractGrid extends AbstractR1PrintObjectWidthData {

    private static final long serialVersionUID = 1L;

    private List<Integer> columnWidths = new ArrayList<>();
    private List<AbstractRow> rows = new ArrayList<>();
    private List<MergeBlock> mergeBlocks = new ArrayList<>();

    public int getRowsCount() {
        return rows.size();
    }

    public int getColumnsCount() {
        return columnWidths.size();
    }

    public AbstractRow getRow(int index) {
        return rows.get(index);
    }

    public void addRow(AbstractRow row) {
        rows.add(row);
    }

    public List<AbstractRow> getRows() {
        return rows;
    }

    public int getColumnWidth(int index) {
        return columnWidths.get(index);
    }

    public void addColumn(int width) {
        columnWidths.add(width);
    }

    public List<MergeBlock> getMergeBlocks() {
        return mergeBlocks;
    }

    public void addMergeBlock(MergeBlock mergeBlock) {
        mergeBlocks.add(mergeBlock);
    }
}
