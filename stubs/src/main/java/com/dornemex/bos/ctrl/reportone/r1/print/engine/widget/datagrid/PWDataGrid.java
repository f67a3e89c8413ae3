package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.ExtProps;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.IPrintWidget;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;

/**
 * Host stand-in: a data grid widget with its output columns and rows (title rows, one detail row
 * per entry row, statistic rows), sizes in 0.1 mm units.
 */
public class PWDataGrid implements IPrintWidget {

    private String key;
    private Rectangle rectangle = new Rectangle();
    private StyleAccess styleAccess = new StyleAccess();
    private String exporterName;
    private final ExtProps extProps = new ExtProps();
    private final List<AbstractPWDataGridRow> outputRows = new ArrayList<>();
    private final List<PWDataGridColumn> outputColumns = new ArrayList<>();

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public Rectangle getRectangle() {
        return rectangle;
    }

    @Override
    public void setRectangle(Rectangle rectangle) {
        this.rectangle = rectangle;
    }

    @Override
    public StyleAccess getStyleAccess() {
        return styleAccess;
    }

    public void setStyleAccess(StyleAccess styleAccess) {
        this.styleAccess = styleAccess;
    }

    @Override
    public String getExporterName() {
        return exporterName;
    }

    public void setExporterName(String exporterName) {
        this.exporterName = exporterName;
    }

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
