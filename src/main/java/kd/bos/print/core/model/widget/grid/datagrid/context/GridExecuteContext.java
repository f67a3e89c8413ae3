package kd.bos.print.core.model.widget.grid.datagrid.context;

import java.util.HashMap;
import java.util.Map;

import kd.bos.print.core.data.PdIterator;
import kd.bos.print.core.model.widget.context.WidgetExecuteContext;

/**
 * Run-time state of a grid while it is output: the design row being output, the iterator over
 * the grid's data rows and the current group values.
 */
public class GridExecuteContext extends WidgetExecuteContext {

    private static final long serialVersionUID = 1L;

    private int rowCursor;
    @SuppressWarnings("rawtypes")
    private transient PdIterator gridIterator;
    // 分组字段的当前值，键为分组字段
    private Map<String, Object> groupValue;

    public int getRowCursor() {
        return rowCursor;
    }

    public void setRowCursor(int rowCursor) {
        this.rowCursor = rowCursor;
    }

    @SuppressWarnings("rawtypes")
    public PdIterator getGridIterator() {
        return gridIterator;
    }

    @SuppressWarnings("rawtypes")
    public void setGridIterator(PdIterator gridIterator) {
        this.gridIterator = gridIterator;
    }

    /**
     * Null until the first group value is recorded.
     */
    public Map<String, Object> getGroupValue() {
        return groupValue;
    }

    public void setGroupValue(Map<String, Object> groupValue) {
        this.groupValue = groupValue;
    }

    /**
     * The group values are copied; the iterator is shared.
     */
    @Override
    public GridExecuteContext copy() {
        GridExecuteContext copy = (GridExecuteContext) super.copy();
        if (groupValue != null) {
            copy.groupValue = new HashMap<>(groupValue);
        }
        return copy;
    }
}
