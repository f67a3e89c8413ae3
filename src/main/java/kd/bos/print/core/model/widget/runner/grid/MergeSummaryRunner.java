/*
 * Lays out a single data grid whose detail row merges records by a marker field and prints a
 * summary after each merged group. execute walks the template rows by the grid's row cursor and
 * caches title rows when titles repeat on every page. For the detail row it splits the entry
 * records into groups and prints each group's records, followed by handMergeSummary for that
 * group. The entry records are deep-copied first and restored afterwards. With a splice context,
 * the current group and iterator can be saved mid-group and the method returns, so a later run
 * resumes at that group.
 */
package kd.bos.print.core.model.widget.runner.grid;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.PdIterator;
import kd.bos.print.core.data.R1PDataVisitor;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWStatRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWTitleRow;
import kd.bos.print.core.model.widget.runner.SpliceRelativeContext;

/**
 * @desc 单表格模板上单行合并合计的执行器
 */
public class MergeSummaryRunner extends AbstractMergeSummaryRunner {

    /**
     * 标题行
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
        // The parent call runs first to set up the shared state used below.
        super.execute(helper);
        PWDataGrid outputGrid = getOutputWidget();
        if (outputGrid.isHide()) {
            return;
        }
        // 表格模板中的行数
        int rowCount = outputGrid.getRowsCount();

        while (outputGrid.getRowCursor() < rowCount) {
            AbstractPWDataGridRow row = outputGrid.getRow(outputGrid.getRowCursor());
            // 通过表格，把运行期信息传递给每一行。每一行也要通过表格中取得其他各行的元素。
            row.setContext(outputGrid.getContext());
            if (row.getRowType() == PWTitleRow.ROW_TYPE) { // 标题行
                if (!outputGrid.isTitleRowEveryPage()) {
                    executeTitleRow(outputGrid, row);
                } else {
                    if (titleRows == null) {
                        titleRows = new ArrayList<>();
                    }
                    titleRows.add(row);
                }
            } else if (row.getRowType() == PWDetailRow.ROW_TYPE) { // 明细行
                // This call prints nothing when titles were never collected, so it is harmless
                // when titles print only once.
                executeTitleRows();
                R1PDataVisitor dataVisitor = this.getDataVisitor();
                //明细行可能是自定义行
                if (dataVisitor == null) { // 自定义行
                    executeTitleRow(outputGrid, row);
                    outputGrid.addRowCursor();
                    continue;
                }
                CollectionField entryField = dataVisitor.getCollectionField(outputGrid.getDatasource());
                // The copies are deep, so the state before merging survives whatever the merge
                // step does to the original row objects. They are written back after all groups
                // are printed.
                List<DataRowSet> ori = new ArrayList<>(entryField.getValue().size());
                for (DataRowSet drs : entryField.getValue()) {
                    ori.add(drs.deepCopy());
                }
                String mergeByField = ((PWDetailRow)row).getMergeByField();
                ((PWDetailRow)row).getMergeSummaryField();

                // 存在标记列表示明细行开启了合并计算功能
                if (StringUtils.isNotBlank(mergeByField)) {
                    // Records are grouped by the merge-by field. Each map entry is one group key
                    // and the records that belong to it, and the groups print in the map's
                    // iteration order.
                    Map<Object, List<DataRowSet>> dataRowSetEveryGroup = packageMergeData(entryField, (PWDetailRow)row);
                    for (Iterator<Map.Entry<Object, List<DataRowSet>>> it =
                        dataRowSetEveryGroup.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry<Object, List<DataRowSet>> next = it.next();
                        group = next.getKey();
                        List<DataRowSet> dataRowSetList = next.getValue();
                        PdIterator<?> iterator = null;
                        // On a resumed run, groups before the saved one are skipped and printing
                        // continues from the saved iterator. The saved group is then cleared so
                        // that later groups start fresh iterators.
                        if (getRelativeContext()instanceof SpliceRelativeContext) {
                            Object lastGroup = ((SpliceRelativeContext)getRelativeContext()).getGroup();
                            if (lastGroup != null) {
                                if (!group.equals(lastGroup)) {
                                    continue;
                                } else {
                                    iterator = ((SpliceRelativeContext)getRelativeContext()).getGridDataMap()
                                        .get(outputGrid.getId());
                                    ((SpliceRelativeContext)getRelativeContext()).setGroup(null);
                                }
                            } else {
                                iterator = new CollectionField(dataRowSetList).iterator();
                            }
                        } else {
                            iterator = new CollectionField(dataRowSetList).iterator();
                        }
                        // The context is given the current iterator so other parts of the grid can
                        // read the record being printed.
                        outputGrid.getContext().setGridIterator(iterator);
                        while (iterator != null && iterator.hasNext()) {
                            executeDetailRow(outputGrid, row, iterator);
                            // When the splice context asks to skip the grid, the iterator and
                            // group are saved and the method returns at once. Entries are not
                            // restored, and cacheOutput and endOutput are not called on this run.
                            if (getRelativeContext()instanceof SpliceRelativeContext
                                && ((SpliceRelativeContext)getRelativeContext()).isSkipGrid()) {
                                ((SpliceRelativeContext)getRelativeContext()).setGridDataMap(outputGrid.getId(),
                                    iterator);
                                ((SpliceRelativeContext)getRelativeContext()).setGroup(group);
                                return;
                            }
                            // The iterator advances only after a record's content has been fully
                            // output, so a row split across pages reuses the same record.
                            if (!row.isRemainContent()) {
                                iterator.next();
                            }
                        }
                        // The merge summary for a group is emitted only after all of that group's
                        // records have been printed.
                        handMergeSummary(outputGrid, group);
                    }
                }

                entryField.setValue(ori);
                //把分录数据集还原
            } else if (row.getRowType() == PWStatRow.ROW_TYPE) { // 合计行
                // The flag is cleared before template stat rows are printed and again after the
                // loop.
                isNeedhandMergeSummar = false;
                this.executeStatRow(outputGrid, row);
            }
            // 处理完一行，移动指针
            outputGrid.addRowCursor();
        }
        isNeedhandMergeSummar = false;
        // 缓存以输出的行
        cacheOutput(outputGrid);
        endOutput(outputGrid);
    }

    /**
     * 处理分页
     *
     * @param outputGrid
     */
    @Override
    protected void executePagination(PWDataGrid outputGrid) {
        if (!needPagination(outputGrid)) {
            return;
        }
        List outputRows = outputGrid.getOutputRows();
        // Unlike the grouped runner, this check first makes sure some row has been output. A title
        // row as the last output means the repeated titles alone filled the page.
        if (outputGrid.isTitleRowEveryPage() && outputRows.size() > 0) {
            AbstractPWGridRow row = (AbstractPWGridRow)outputRows.get(outputRows.size() - 1);
            if (row.getRowType() == PWTitleRow.ROW_TYPE) {
                String msg = ResManager.loadKDString("每页打印标题行的内容过多，导致数据行内容无法输出，请调整模板后打印。",
                    "TitleRowEveryPageRunner_0", "bos-print-core", new Object[0]);
                throw new PrintException("0", msg);
            }
        }

        super.executePagination(outputGrid);

        // Titles are reprinted after the parent has started the new page, so each continuation
        // page starts with them.
        executeTitleRows();
    }

    /**
     * 执行标题行
     */
    private void executeTitleRows() {
        if (titleRows == null || titleRows.size() < 1)
            return;
        for (AbstractPWDataGridRow row : titleRows) {
            executeTitleRow(this.getOutputWidget(), row);
        }
    }

}
