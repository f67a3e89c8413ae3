package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid;

import java.util.ArrayList;
import java.util.List;

import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.ExtProps;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;

/**
 * Host stand-in: an output row of a data grid: its cells by column index (null where none) and
 * its height (0.1 mm).
 */
public abstract class AbstractPWDataGridRow {

    private int height;
    private final List<PWDataGridCell> cells = new ArrayList<>();
    private final ExtProps extProps = new ExtProps();
    private StyleAccess styleAccess = new StyleAccess();

    /** The cell of column i; null when the row has none there. */
    public PWDataGridCell getCell(int i) {
        return i >= 0 && i < cells.size() ? cells.get(i) : null;
    }

    public List<PWDataGridCell> getCells() {
        return cells;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public ExtProps getExtProps() {
        return extProps;
    }

    public StyleAccess getStyleAccess() {
        return styleAccess;
    }

    public void setStyleAccess(StyleAccess styleAccess) {
        this.styleAccess = styleAccess;
    }
}
