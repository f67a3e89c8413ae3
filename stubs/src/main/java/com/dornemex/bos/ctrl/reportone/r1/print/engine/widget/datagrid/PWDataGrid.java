package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid;

import java.util.ArrayList;
import java.util.List;

import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.AbstractPrintWidget;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.ExtProps;

/**
 * Host stand-in: a data grid widget with its output columns and rows (title rows, one detail row
 * per entry row, statistic rows), sizes in 0.1 mm units.
 */
public class PWDataGrid extends AbstractPrintWidget {

    private final ExtProps extProps = new ExtProps();
    private final List<AbstractPWDataGridRow> outputRows = new ArrayList<>();
    private final List<PWDataGridColumn> outputColumns = new ArrayList<>();

    public ExtProps getExtProps() {
        return extProps;
    }

    public List<AbstractPWDataGridRow> getOutputRows() {
        return outputRows;
    }

    public List<PWDataGridColumn> getOutputColumns() {
        return outputColumns;
    }

    public AbstractPWDataGridRow getOutputRow(int i) {
        return outputRows.get(i);
    }

    public PWDataGridColumn getOutputColumn(int i) {
        return outputColumns.get(i);
    }
}
