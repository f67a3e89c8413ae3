package kd.bos.form.control;

import java.util.Arrays;

import kd.bos.form.container.Container;

/**
 * Host stand-in: a grid of rows (entry grid, bill list) with the rows the user selected.
 */
public class AbstractGrid extends Container {

    private final GridState entryState = new GridState();

    /** The entry (or list entity) the grid shows; the grid's key by default. */
    public String getEntryKey() {
        return key;
    }

    /** The grid's state on the client: the selected rows. */
    public GridState getEntryState() {
        return entryState;
    }

    /** Selects rows (indexes from 0) as the user would. */
    public void selectRows(int[] rows) {
        entryState.selectedRows = rows == null ? new int[0] : rows.clone();
        Arrays.sort(entryState.selectedRows);
        entryState.selectAllRows = false;
    }

    /**
     * The selection state of a grid.
     */
    public static class GridState {

        private int[] selectedRows = new int[0];

        private boolean selectAllRows;

        public int[] getSelectedRows() {
            return selectedRows;
        }

        /** Whether the user ticked "select all". */
        public boolean isSelectAllRows() {
            return selectAllRows;
        }

        public void setSelectAllRows(boolean selectAllRows) {
            this.selectAllRows = selectAllRows;
        }
    }
}
