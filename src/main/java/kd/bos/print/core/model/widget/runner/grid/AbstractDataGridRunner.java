/*
 * Runs data grids for printing. Detail rows take their values from the record under an iterator,
 * and stat rows take theirs from the running sums in a GridStatSet. setWidget prepares that stat
 * set and keeps it when the same grid is bound again. In splice printing, executePagination saves
 * a RunState under the grid id, and setWidget takes it back, so a grid continued on the next
 * design page keeps its sums and its detail row number. executeStatRow and the StatRowVisitor form
 * of executeRow set statRow around each row's output, so getStatVal can choose page subtotals or
 * totals.
 */
package kd.bos.print.core.model.widget.runner.grid;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.PdIterator;
import kd.bos.print.core.data.R1PDataVisitor;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.model.designer.grid.GridCell;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueField;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueStat;
import kd.bos.print.core.model.widget.runner.SpliceRelativeContext;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.BeforeOutputRowEvent;

/**
 * 数据表格执行器的基类：取表格数据、输出明细行与统计行、累计统计值。
 * <p>
 * DataGridRunner picks one subclass per grid by its rows and settings. Detail rows read the grid's
 * data source from the record under the iterator; other data sources come through the data helper.
 * <p>
 * The grid type parameter stays AbstractPWGrid, so title rows can be output for any grid the
 * runner is given; the output widget is always a PWDataGrid, and the paging steps have a
 * PWDataGrid form that the subclasses override.
 */
@SuppressWarnings("rawtypes")
public abstract class AbstractDataGridRunner extends AbstractGridRunner<AbstractPWGrid> {

    /**
     * 统计值
     */
    protected GridStatSet statSet;

    /**
     * 正在输出的统计行：每页显示的统计行取本页小计，其余取合计
     */
    private AbstractPWGridRow statRow;

    /**
     * 每页统计行的取值器：数据源以单元格值传入(CellValueField，字段为数据源名)
     */
    @FunctionalInterface
    protected interface StatRowVisitor {
        /**
         * ds is null when the cell has no data source; otherwise it carries the data source name
         * as its field.
         */
        Field getFieldVal(CellValueField ds, CellValueField field);
    }

    @Override
    public PWDataGrid getOutputWidget() {
        // Narrows the inherited widget; a widget that is not a PWDataGrid fails here with
        // ClassCastException.
        return (PWDataGrid) super.getOutputWidget();
    }

    @Override
    protected void beforeExecuteRow(AbstractPWGrid outputGrid) {
        // Forwards to the PWDataGrid form, which is the one subclasses override.
        beforeExecuteRow((PWDataGrid) outputGrid);
    }

    /**
     * 输出行前的处理(分页)
     */
    protected void beforeExecuteRow(PWDataGrid outputGrid) {
        super.beforeExecuteRow(outputGrid);
    }

    @Override
    protected void executePagination(AbstractPWGrid outputGrid) {
        executePagination((PWDataGrid) outputGrid);
    }

    /**
     * 需要时分页。拼接打印时分页会结束表格的输出，表格没有交给下一设计页续打时仍接着输出。
     */
    protected void executePagination(PWDataGrid outputGrid) {
        // After the inherited paging, a grid handed to the next design page saves its sums and
        // next row number under its id, where setWidget of the continued grid finds them.
        super.executePagination(outputGrid);
        if (isSkipGrid()) {
            // 续打的表格接着统计、编行号
            ((SpliceRelativeContext) getRelativeContext()).setGridRunState(outputGrid.getId(),
                    new RunState(statSet, detailRowNumber));
        } else if (outputWidget == null) {
            // With no output widget left after paging, the same grid keeps being output on the new
            // page.
            outputWidget = outputGrid;
        }
    }

    /**
     * 绑定表格时准备其统计；同一表格再次绑定(如子表格按父行多次输出)时统计接着累计。
     */
    @Override
    public void setWidget(IPrintWidget widget) {
        super.setWidget(widget);
        PWDataGrid grid = getOutputWidget();
        // A null grid leaves all state as it is, and rebinding the grid the stat set already
        // belongs to keeps the running sums.
        if (grid == null || (statSet != null && statSet.getGrid() == grid)) {
            return;
        }
        statSet = new GridStatSet(grid);
        // In splice printing, saved state replaces the fresh stat set: continueFor moves the sums
        // onto this grid, and row numbering resumes from the saved number.
        if (getRelativeContext() instanceof SpliceRelativeContext && grid.getId() != null) {
            Object state = ((SpliceRelativeContext) getRelativeContext()).takeGridRunState(grid.getId());
            if (state instanceof RunState) {
                RunState runState = (RunState) state;
                // A saved null stat set keeps the fresh one, but the row number is still restored.
                if (runState.statSet != null) {
                    statSet = runState.statSet.continueFor(grid);
                }
                detailRowNumber = runState.detailRowNumber;
            }
        }
    }

    /**
     * 子表格在父表格的行中输出，不按页面相对定位；向下展开的子表格按父表格的每行重新统计。
     */
    @Override
    public void beginOutput(AbstractPrintWidget outputWidget) {
        // Sub grids return before the inherited begin step; only a downward sub grid gets a new
        // stat set here, so any other sub grid keeps accumulating across parent rows.
        if (outputWidget instanceof PWDataGrid && ((PWDataGrid) outputWidget).isSubGrid()) {
            if (PWDataGrid.DIRECTION_BOTTOM.equals(((PWDataGrid) outputWidget).getSubGridDirection())) {
                statSet = new GridStatSet((PWDataGrid) outputWidget);
            }
            return;
        }
        super.beginOutput(outputWidget);
    }

    /**
     * 表格数据源的数据访问；表格无数据源(自定义行)或只有标题行时为null。
     */
    protected R1PDataVisitor getDataVisitor() {
        PWDataGrid grid = getOutputWidget();
        // A grid with a data source but no detail row also gets null, since no detail data is read
        // for it.
        if (grid == null || StringUtils.isBlank(grid.getDatasource()) || isOnlyTitleRow(grid)) {
            return null;
        }
        return helper.getDataHelper().getDataVisitor(grid.getDatasource());
    }

    /**
     * 表格是否只有标题行(没有明细行)
     */
    protected boolean isOnlyTitleRow(PWDataGrid outputGrid) {
        // The first detail row found ends the scan; a grid with no rows counts as title-only.
        for (int i = 0; i < outputGrid.getRowsCount(); i++) {
            if (outputGrid.getRow(i).getRowType() == PWDetailRow.ROW_TYPE) {
                return false;
            }
        }
        return true;
    }

    /**
     * 按迭代器当前记录输出一次明细行。行放不下时留有剩余内容，调用方不移动迭代器再输出一次；
     * 一条记录只在首次输出时计入统计，输出完才增加行号。
     */
    protected void executeDetailRow(PWDataGrid outputGrid, AbstractPWDataGridRow row, PdIterator iterator) {
        // GroupRunner 在分组处理前已触发了行输出前事件
        if (!(this instanceof GroupRunner)) {
            // A cancelled row outputs nothing and changes neither the sums nor the row number.
            PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
            if (pluginProxy != null) {
                BeforeOutputRowEvent evt = new BeforeOutputRowEvent(row, iterator);
                pluginProxy.fireBeforeOutputRow(evt);
                if (evt.isCancleOutput()) {
                    return;
                }
            }
        }
        // Read before executeRow, which can set the flag anew; true means this record was already
        // partly output, and counted, on an earlier page.
        boolean continued = row.isRemainContent();
        String gridds = outputGrid.getDatasource();
        executeRow(outputGrid, row, (ds, field) -> {
            if (field == null) {
                // 子表格：当前记录中以子表格数据源末段为名的集合
                return ((DataRowSet) iterator.current()).getField(lastKey(ds));
            }
            // The grid's own data source is read from the iterator record, and any other source
            // from the data helper.
            if (StringUtils.equals(gridds, ds)) {
                return iterator.getField(field.getField());
            }
            return helper.getDataHelper().getFieldValue(ds, field.getField());
        });
        // A grid handed to the next design page neither counts the record nor numbers it.
        if (isSkipGrid()) {
            return;
        }
        // A record split over two pages is output twice: the first call has continued false and
        // counts it, the second has continued true and skips it.
        if (!continued && statSet != null && statSet.hasStatField()) {
            statSet.doStats((DataRowSet) iterator.current());
        }
        // The number grows only on the call that finishes the row, so a split record uses one
        // number.
        if (!row.isRemainContent()) {
            detailRowNumber++;
        }
    }

    /**
     * 输出统计行；放不下的剩余内容在下一页接着输出。
     */
    protected void executeStatRow(PWDataGrid outputGrid, AbstractPWDataGridRow row) {
        PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        if (pluginProxy != null) {
            BeforeOutputRowEvent evt = new BeforeOutputRowEvent(row, helper.getDataHelper());
            pluginProxy.fireBeforeOutputRow(evt);
            if (evt.isCancleOutput()) {
                return;
            }
        }
        // The previous stat row is restored in finally, even if executeRow throws, so a nested
        // stat row output leaves the outer one in place.
        AbstractPWGridRow lastStatRow = statRow;
        statRow = row;
        try {
            // Stat cells get statistics; other cells get field values from the data helper, or
            // NullField.
            executeRow(outputGrid, row, (ds, field) -> field instanceof CellValueStat
                    ? getStatVal(ds, (CellValueStat) field) : getFieldVal(ds, field));
        } finally {
            statRow = lastStatRow;
        }
        if (isSkipGrid()) {
            return;
        }
        // Each remaining part is output by a further call, and each call fires the before-output
        // event again.
        if (row.isRemainContent()) {
            executeStatRow(outputGrid, row);
        }
    }

    /**
     * 按统计取值器输出一行(每页统计行)。
     * <p>
     * The trailing variable-arity parameter is never passed. It keeps this form out of the first,
     * fixed-arity phase of overload resolution (JLS 15.12.2), so an implicitly typed lambda still
     * goes to the GridDataVisitor form; only a lambda typed (CellValueField, CellValueField) comes
     * here.
     */
    protected void executeRow(PWDataGrid outputGrid, AbstractPWGridRow row, StatRowVisitor visitor,
            Object... unused) {
        // Same save and restore of statRow as in executeStatRow, so getStatVal sees this row.
        AbstractPWGridRow lastStatRow = statRow;
        statRow = row;
        try {
            // The data source name is wrapped as the field of a CellValueField; a null name stays
            // null.
            GridDataVisitor dataVisitor = (ds, field) -> visitor.getFieldVal(ds == null ? null : new CellValueField(ds),
                    field);
            executeRow(outputGrid, row, dataVisitor);
        } finally {
            statRow = lastStatRow;
        }
    }

    /**
     * 统计单元格的值：空白统计为空文本；表格数据源的统计取统计值(每页显示的统计行取本页小计)；
     * 其他取字段值。
     */
    protected Field getStatVal(String ds, CellValueStat field) {
        // A blank stat gives empty text before the data source is looked at.
        int statType = field.getStatType();
        if (statType == GridCell.STAT_BLANK) {
            return new TextField("");
        }
        String gridds = getOutputWidget().getDatasource();
        // No statistic, or a data source other than the grid's, gives the plain field value.
        if (statType == GridCell.STAT_NONE || !StringUtils.equals(gridds, ds)) {
            return getFieldVal(ds, field);
        }
        // For field amount with stat type 18 the key is amount_18; GridStatSet splits it again at
        // the last underscore.
        String key = field.getField() + "_" + statType;
        // statRow is set only while a stat row is output; a row shown on every page gets the page
        // subtotal.
        if (statRow instanceof AbstractPWDataGridRow && ((AbstractPWDataGridRow) statRow).isDisplayEveryPage()) {
            return statSet.getPageStatValue(key);
        }
        return statSet.getStatValue(key);
    }

    /**
     * 数据源以单元格值(字段为数据源名)给出时的统计值
     */
    protected Field getStatVal(CellValueField ds, CellValueStat field) {
        return getStatVal(ds == null ? null : ds.getField(), field);
    }

    private Field getFieldVal(String ds, CellValueField field) {
        // Callers never get null: a null field, a blank source or a null helper result all give
        // NullField.
        if (field == null || StringUtils.isBlank(ds)) {
            return NullField.get();
        }
        Field value = helper.getDataHelper().getFieldValue(ds, field.getField());
        return value == null ? NullField.get() : value;
    }

    private boolean isSkipGrid() {
        // Only in splice printing can a grid be handed to the next design page.
        return getRelativeContext() instanceof SpliceRelativeContext
                && ((SpliceRelativeContext) getRelativeContext()).isSkipGrid();
    }

    /**
     * 数据源的末段，如 "bill.entry.subentry" 为 "subentry"
     */
    private static String lastKey(String ds) {
        if (ds == null) {
            return null;
        }
        // With no dot, lastIndexOf gives -1, and the whole name is returned.
        return ds.substring(ds.lastIndexOf('.') + 1);
    }

    /**
     * 交给下一设计页续打时表格的执行状态
     */
    private static final class RunState {
        /**
         * The stat set is passed by reference; setWidget moves it onto the new grid with
         * continueFor.
         */
        private final GridStatSet statSet;
        private final int detailRowNumber;

        RunState(GridStatSet statSet, int detailRowNumber) {
            this.statSet = statSet;
            this.detailRowNumber = detailRowNumber;
        }
    }
}
