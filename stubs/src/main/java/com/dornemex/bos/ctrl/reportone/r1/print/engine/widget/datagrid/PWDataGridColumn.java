package com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid;

import java.util.ArrayList;
import java.util.List;

import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;

/**
 * Host stand-in: an output column of a data grid: id, width (0.1 mm), whether it prints, and
 * whether it merges equal neighbouring detail cells, summing the columns getSumColKeys names.
 */
public class PWDataGridColumn {

    private String id;
    private int width;
    private boolean printable = true;
    private boolean mergeDetailCol;
    private final List<String> sumColKeys = new ArrayList<>();
    private StyleAccess styleAccess = new StyleAccess();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    public boolean isMergeDetailCol() {
        return mergeDetailCol;
    }

    public void setMergeDetailCol(boolean mergeDetailCol) {
        this.mergeDetailCol = mergeDetailCol;
    }

    public List<String> getSumColKeys() {
        return sumColKeys;
    }

    public StyleAccess getStyleAccess() {
        return styleAccess;
    }

    public void setStyleAccess(StyleAccess styleAccess) {
        this.styleAccess = styleAccess;
    }
}
