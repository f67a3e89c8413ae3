package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid;

import java.util.ArrayList;
import java.util.List;

import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.AbstractPrintWidgetText;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.ExtProps;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.IPrintWidget;

/**
 * Host stand-in: a cell of a data grid row: a text, or the widgets it holds (placed relative to
 * the cell). A hidden cell (merged into the cell above) is not painted.
 */
public class PWDataGridCell extends AbstractPrintWidgetText {

    private boolean hide;
    private final List<IPrintWidget> children = new ArrayList<>();
    private final ExtProps extProps = new ExtProps();

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public boolean hasChildren() {
        return !children.isEmpty();
    }

    public List<IPrintWidget> getChildren() {
        return children;
    }

    public ExtProps getExtProps() {
        return extProps;
    }
}
