/*
 * Lays out a data grid that has a group row: it prints a group header whenever the group field
 * value changes and a group subtotal row before each new header. execute walks the template rows
 * by the grid's row cursor. It caches or prints title rows, records where the group row is, and
 * for the detail row iterates the entry records after reordering them so that equal group values
 * sit together. Each record passes through executeDetailRow, which first calls executeGroupRow to
 * compare the record's group value with the one kept in the grid context. On a change, it emits
 * the subtotal, optionally starts a new page and reprints titles, then emits the new group header.
 * The group row must come before the detail row in the template for sorting and grouping to take
 * effect.
 */
package kd.bos.print.core.model.widget.runner.grid;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.PdIterator;
import kd.bos.print.core.data.R1PDataVisitor;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NumberField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.model.designer.grid.GridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.GroupDesc;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWGroupRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWStatRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWTitleRow;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.ACellValue;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueStat;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.BeforeOutputRowEvent;

/**
 * @desc 具备分组功能的数据表格的执行器
 */
public class GroupRunner extends AbstractDataGridRunner {

    /**
     * 每页打印的标题行
     */
    private List<AbstractPWDataGridRow> titleRows;

    /**
     * 执行处理
     *
     * @param helper
     *         执行的辅助信息对象
     */
    @Override
    public void execute(IWidgetExecuteHelper helper) {
        // The parent call runs first to set up the shared state the rest of the method uses, such
        // as the helper.
        super.execute(helper);
        PWDataGrid outputGrid = getOutputWidget();
        if (outputGrid.isHide()) {
            return;
        }
        // 行数
        int rowCount = outputGrid.getRowsCount();
        // 记录开始输出时的Y坐标
        this.getRelativeContext().setOutputGridActualY(outputGrid.getRectangle().getY());

        // The start Y recorded above is later restored as the grid's top when a group change
        // forces a new page.
        while (outputGrid.getRowCursor() < rowCount) {
            AbstractPWDataGridRow row = outputGrid.getRow(outputGrid.getRowCursor());
            // 通过表格，把运行期信息传递给每一行。每一行也要通过表格中取得其他各行的元素。
            row.setContext(outputGrid.getContext());
            if (row.getRowType() == PWTitleRow.ROW_TYPE) { // 标题行
                // When titles don't repeat, they print once in template order. Otherwise they are
                // only collected here and printed later, before the detail data and after each
                // page break.
                if (!outputGrid.isTitleRowEveryPage()) {
                    executeTitleRow(outputGrid, row);
                } else {
                    if (titleRows == null) {
                        titleRows = new ArrayList<>();
                    }
                    titleRows.add(row);
                }
            } else if (row.getRowType() == PWDetailRow.ROW_TYPE) { // 明细行
                if(outputGrid.isTitleRowEveryPage()){
                    executeTitleRows();
                }
                R1PDataVisitor dataVisitor = this.getDataVisitor();
                // With no data visitor there are no entry records, so the detail row is printed
                // once as a plain row. The cursor is advanced here because continue skips the
                // advance at the bottom of the loop.
                if(dataVisitor == null){ // 自定义行
                    executeTitleRow(outputGrid, row);
                    outputGrid.addRowCursor();
                    continue;
                }
                CollectionField entryField = dataVisitor.getCollectionField(outputGrid.getDatasource());
                List<DataRowSet> ori = entryField.getValue();
                // Sorting happens only when a group row has already been passed in the template.
                // The original list is kept in ori and put back after the loop, so later readers
                // of the entry field see the unsorted records.
                if (groupRowCursor > -1) {
                    entryField.setValue(getEntryFieldValueAfterSort(outputGrid, entryField));
                }
                for (PdIterator iterator = entryField.iterator(); iterator.hasNext(); ) {
                    executeDetailRow(outputGrid, row, iterator);
                    // A row that did not fit is printed again with the same record on the next
                    // pass, so the iterator advances only once the record's content is fully
                    // output.
                    if (!row.isRemainContent()) {
                        iterator.next();
                    }
                }
                entryField.setValue(ori);
            } else if (row.getRowType() == PWStatRow.ROW_TYPE) { // 合计行
                this.executeGroupStatRow(outputGrid, row);
            } else if (row.getRowType() == PWGroupRow.ROW_TYPE) { // 分组行
                // 记录当前分组行的位置
                groupRowCursor = outputGrid.getRowCursor();
            }
            // 处理完一行，移动指针
            outputGrid.addRowCursor();
        }
        // 缓存以输出的行
        cacheOutput(outputGrid);
        // Cached output is flushed before endOutput, so the last page's rows are included in the
        // result.
        endOutput(outputGrid);
    }

    @Override
    protected void executeDetailRow(PWDataGrid outputGrid, AbstractPWDataGridRow row, PdIterator iterator) {
        // A plugin can cancel a record. A cancelled record produces neither its detail row nor any
        // group header or subtotal, and does not count as a group change.
        PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        if (pluginProxy != null) {
            BeforeOutputRowEvent evt = new BeforeOutputRowEvent(row, iterator);
            pluginProxy.fireBeforeOutputRow(evt);
            if (evt.isCancleOutput()) {
                return;
            }
        }

        // Group handling runs before the detail row, so a changed value's subtotal and new header
        // appear above the record that caused the change.
        executeGroupRow(outputGrid, iterator);
        super.executeDetailRow(outputGrid, row, iterator);
    }

    /**
     * @param outputGrid
     * @param entryField
     * @Description: 对分录按照分组排序，空值和不显示的0排在最后
     * @return: java.util.List<kd.bos.print.core.data.DataRowSet>
     */
    private List<DataRowSet> getEntryFieldValueAfterSort(PWDataGrid outputGrid, CollectionField entryField) {
        // Group values are kept in order of first appearance. Blank values, and for number fields
        // that hide zero also zero values, are moved to the end. Example: values A, B, "", A give
        // the row order A, A, B, "", and rows with the same value keep their original relative
        // order.
        PWGroupRow groupRow = (PWGroupRow)outputGrid.getRow(groupRowCursor);
        GroupDesc groupDesc = groupRow.getGroupDesc();
        String groupField = groupDesc.getGroupField();
        LinkedHashSet<Object> groupValues = new LinkedHashSet<>();
        LinkedHashSet<Object> blank = new LinkedHashSet<>(16);
        for (DataRowSet drs : entryField.getValue()) {
            Field field = drs.getField(groupField);
            Object value = field.getValue();
            if (field instanceof NumberField) {
                //根据分组字段是否显示0，将为0的值按照空放最后处理
                if (!((NumberField)field).isShowZero()
                    && (StringUtils.isBlank(value) || BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0)) {
                    blank.add(value);
                } else {
                    groupValues.add(value);
                }
            } else {
                if (StringUtils.isNotBlank(value)) {
                    groupValues.add(value);
                } else {
                    blank.add(value);
                }
            }
        }
        // Appending the blank set after the non-blank values places blank groups last.
        // LinkedHashSet keeps each value once, in insertion order.
        groupValues.addAll(blank);
        List<DataRowSet> dataRowSetList = new ArrayList<>(16);
        Iterator<Object> it = groupValues.iterator();
        // Each group value makes a full pass over the records and collects those whose group field
        // value equals it under Objects.equals. This makes the rows of one group contiguous.
        while (it.hasNext()) {
            Object obj = it.next();
            for (DataRowSet drs : entryField.getValue()) {
                if (Objects.equals(drs.getField(groupField).getValue(), obj)) {
                    dataRowSetList.add(drs);
                }
            }
        }
        return dataRowSetList;
    }

    /**
     * 执行标题行
     */
    private void executeTitleRows() {
        // Nothing is printed when titles were never collected, so calling this without every-page
        // titles has no effect.
        if (titleRows == null || titleRows.size() < 1)
            return;
        for (AbstractPWDataGridRow row : titleRows) {
            executeTitleRow(this.getOutputWidget(), row);
        }
    }

    /**
     * 处理分页
     *
     * @param outputGrid
     */
    @Override
    protected void executePagination(PWDataGrid outputGrid) {
        // When the last row already output before a break is a title row, the repeated titles
        // alone filled the page and no data row could ever fit. Printing stops with an error
        // instead of looping page after page.
        if (!needPagination(outputGrid)) {
            return;
        }
        if (outputGrid.isTitleRowEveryPage()) {
            List outputRows = outputGrid.getOutputRows();

            AbstractPWGridRow row = (AbstractPWGridRow)outputRows.get(outputRows.size() - 1);
            if (row.getRowType() == PWTitleRow.ROW_TYPE) {
                String msg = ResManager.loadKDString("每页打印标题行的内容过多，导致数据行内容无法输出，请调整模板后打印。",
                    "TitleRowEveryPageRunner_0", "bos-print-core", new Object[0]);
                throw new PrintException("0", msg);
            }
        }

        super.executePagination(outputGrid);

        // The titles are reprinted right after the parent has started the new page, so they head
        // every continuation page.
        executeTitleRows();
    }

    private void executeGroupRow(PWDataGrid outputGrid, PdIterator iterator) {
        String gridds = outputGrid.getDatasource();
        PWGroupRow groupRow = null;
        int rowCount = outputGrid.getRowsCount();
        // Nothing happens until a group row position has been recorded.
        if (groupRowCursor > -1) {
            groupRow = (PWGroupRow)outputGrid.getRow(groupRowCursor);
            GroupDesc groupDesc = groupRow.getGroupDesc();
            String groupField = groupDesc.getGroupField();
            boolean isDividePage = groupDesc.isDividePageWhenDifferent();
            Map<String, Object> groupValue = outputGrid.getContext().getGroupValue();
            // The first record has no stored group value yet. The value read from the data helper
            // is stored and the group header is printed with no subtotal. Cells from the grid's
            // own data source read from the current record; other sources read through the data
            // helper.
            if (groupValue == null) {
                Map<String, Object> gv = new HashMap<>(2);
                gv.put(groupField, helper.getDataHelper().getFieldValue(gridds, groupField));
                outputGrid.getContext().setGroupValue(gv);

                executeRow(outputGrid, groupRow,
                    (ds, field) -> StringUtils.equals(gridds, ds) ? iterator.getField(field.getField())
                        : helper.getDataHelper().getFieldValue(ds, field.getField()));
            } else {
                Field groupFiledValue = (Field)groupValue.get(groupField);
                Field filedValue = iterator.getField(groupField);
                // A null stored value, or one equal to the current record's value, means the group
                // has not changed, so no subtotal or header is printed.
                if (groupFiledValue.getValue() == null || groupFiledValue.getValue().equals(filedValue.getValue())) {
                    return;
                }

                int groupStatRowCursor = -1;
                // 找到分组合计行的行号。
                for (int i = 0; i < rowCount; i++) {
                    AbstractPWDataGridRow row = outputGrid.getRow(i);
                    if (row.getRowType() == PWStatRow.ROW_TYPE) {
                        int cellCount = row.getCellCount();
                        for (int j = 0; j < cellCount; j++) {
                            ACellValue cellValue = row.getCell(j).getCellValue();
                            if (cellValue instanceof CellValueStat
                                && ((CellValueStat)cellValue).getStatType() == GridCell.STAT_GROUP_SUM) {
                                groupStatRowCursor = i;
                                break;
                            }
                        }
                    }
                }

                if (groupStatRowCursor > -1) {// 存在分组合计行才追加合计
                    this.executeRow(outputGrid, outputGrid.getRow(groupStatRowCursor),
                        (ds, field) -> getGroupStatVal(ds, (CellValueStat)field));
                    // 对横跨分页的合计行做处理。如果剥离页时没有处理横跨页，跨页的合计行会作为本页内容输出。
                    if (needPagination(outputGrid)) {
                        if (outputGrid.getRow(groupStatRowCursor).isRemainContent()) {
                            this.executeRow(outputGrid, outputGrid.getRow(groupStatRowCursor),
                                (ds, field) -> getGroupStatVal(ds, (CellValueStat)field));
                        }
                    }
                    // Group totals are cleared after the subtotal is output, so the next group's
                    // subtotal counts only its own records.
                    statSet.clearGroupStat();
                }
                // The current page, including the subtotal just added, is cached before the page
                // index grows. The grid then returns to its recorded start Y, with the adjustable
                // height reduced to the container height minus that Y.
                if (isDividePage) {
                    // 分组字段值改变才分页。
                    // 缓存当前页（包含合计行）
                    cacheOutput(outputGrid);
                    // 增加页码
                    outputGrid.setPageIndex(outputGrid.getPageIndex() + 1);
                    // 确定偏移量
                    double y = this.getRelativeContext().getOutputGridActualY();
                    Rectangle rectangle = outputGrid.getRectangle();
                    rectangle.setRect(rectangle.getX(), y, rectangle.getWidth(), rectangle.getHeight());
                    // 可调整的最大高度为容器高度减去Y
                    outputGrid.getContext()
                        .setMaxHeightToAdjust(outputGrid.getContext().getContainerHeight() - (int)y);
                    // 执行标题行
                    executeTitleRows();
                }

                // The new group's header is printed from the current record, and that record's
                // group Field then replaces the stored value so that the next change is measured
                // against it.
                this.executeRow(outputGrid, groupRow,
                    (ds, field) -> StringUtils.equals(gridds, ds) ? iterator.getField(field.getField())
                        : helper.getDataHelper().getFieldValue(ds, field.getField()));
                Map<String, Object> gv = outputGrid.getContext().getGroupValue();
                gv.put(groupField, filedValue);
                outputGrid.getContext().setGroupValue(gv);

            }
        }
    }

    private void executeGroupStatRow(PWDataGrid outputGrid, AbstractPWDataGridRow row) {
        PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        // Subtotal rows from the template go through the same plugin hook as detail rows, but the
        // event carries the data helper because no record iterator exists here.
        if (pluginProxy != null) {
            BeforeOutputRowEvent evt = new BeforeOutputRowEvent(row, helper.getDataHelper());
            pluginProxy.fireBeforeOutputRow(evt);
            if (evt.isCancleOutput()) {
                return;
            }
        }
        this.executeRow(outputGrid, row, (ds, field) -> getGroupStatVal(ds, (CellValueStat)field));
        // Each recursive call outputs the next piece of a subtotal that spans pages. The recursion
        // depth equals the number of extra pages the row needs.
        if (row.isRemainContent()) {
            executeGroupStatRow(outputGrid, row);
        }
    }

    /**
     * getGroupStatVal:取得分组合计单元格的值. <br/>
     *
     * @param ds
     *         数据源ID
     * @param cellField
     *         要赋值的单元格
     * @return 单元格赋值结果信息
     */
    private Field getGroupStatVal(String ds, CellValueStat cellField) {
        String gridds = getOutputWidget().getDatasource();
        // Blank stat cells print empty text. Stat cells on the grid's own data source read the
        // running total keyed as field name, an underscore and stat type. Every other cell reads
        // its plain field value through the data helper.
        if (cellField.getStatType() == GridCell.STAT_BLANK) {
            return new TextField("");
        } else if (StringUtils.equals(gridds, ds) && cellField.getStatType() != GridCell.STAT_NONE) {
            return statSet.getStatValue(cellField.getField() + "_" + cellField.getStatType());
        } else {
            return helper.getDataHelper().getFieldValue(ds, cellField.getField());
        }
    }
}
