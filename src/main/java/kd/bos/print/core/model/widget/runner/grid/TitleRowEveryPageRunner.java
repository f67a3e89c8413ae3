/*
 * Renders a data grid by walking its rows from the current row cursor, holding title rows in
 * titleRows instead of printing them at once. The held title rows are output just before the
 * detail row and again after each page break, so headers repeat on every page. The detail row is
 * output for each record of the collection iterator; under a splice context, an iterator saved for
 * this grid id replaces the fresh one, and a skip request stores the iterator back and returns
 * before caching. executePagination proceeds only when needPagination allows, and needPagination
 * throws when a page would end on a title row.
 */
package kd.bos.print.core.model.widget.runner.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.PdIterator;
import kd.bos.print.core.data.R1PDataVisitor;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWStatRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWTitleRow;
import kd.bos.print.core.model.widget.runner.SpliceRelativeContext;
import kd.bos.print.core.model.widget.runner.util.SubGridUtils;

/**
 * 每页输出标题行的数据表格运行类
 */

public class TitleRowEveryPageRunner extends AbstractDataGridRunner {

    /**
     * 每页标题行集合
     */
    private List<AbstractPWDataGridRow> titleRows;

    @Override
    public void execute(IWidgetExecuteHelper helper) {
        super.execute(helper);
        PWDataGrid outputGrid = getOutputWidget();
        int rowCount = outputGrid.getRowsCount(); // 获取行数
        // Works from the grid's row cursor rather than a local index, and addRowCursor at the end
        // of each pass advances it.
        while (outputGrid.getRowCursor() < rowCount) {
            AbstractPWDataGridRow row = outputGrid.getRow(outputGrid.getRowCursor());
            row.setContext(outputGrid.getContext());
            if (row.getRowType() == PWTitleRow.ROW_TYPE) {
                // 标题行保存起来，遇到数据行时再输出
                if (titleRows == null) {
                    titleRows = new ArrayList<>();
                }
                // Title rows are only collected here; they are output when a detail row is reached
                // and after each page break.
                titleRows.add(row);
            } else if (row.getRowType() == PWDetailRow.ROW_TYPE) {

                // 执行标题行
                executeTitleRows();
                R1PDataVisitor dataVisitor = getDataVisitor();
                if (dataVisitor == null) {
                    // Without a data visitor, the detail row is output once through
                    // executeTitleRow.
                    executeTitleRow(outputGrid, row);
                } else {
                    CollectionField entryField = dataVisitor.getCollectionField(outputGrid.getDatasource());
                    PdIterator iterator = entryField.iterator();
                    // 遍历数据行
                    outputGrid.getContext().setGridIterator(iterator);
                    if (getRelativeContext() instanceof SpliceRelativeContext) {
                        // A stored iterator for this grid id lets output resume at the record
                        // where an earlier run stopped.
                        PdIterator temp = ((SpliceRelativeContext)getRelativeContext()).getGridDataMap().get(outputGrid.getId());
                        if(temp != null) {
                            iterator = temp;
                        }
                    }
                    while (iterator.hasNext()) {
                        executeDetailRow(outputGrid, row, iterator);

                        if(getRelativeContext() instanceof SpliceRelativeContext
                                && ((SpliceRelativeContext)getRelativeContext()).isSkipGrid()) {
                            ((SpliceRelativeContext)getRelativeContext()).setGridDataMap(outputGrid.getId(), iterator);
                            // Returns before cacheOutput and endOutput, and the iterator is stored
                            // without calling next, so a later run continues with the same record.
                            return;
                        }

                        //如果为列表跨列需要保留当前一条数据已打印出的行，因此不能将指针移动到下一行; 否则指针加1
                        if (! row.isRemainContent()) {
                            // When the row holds remaining content, the same record is output
                            // again on the next pass.
                            iterator.next();
                        }
                    }
                }
            } else if (row.getRowType() == PWStatRow.ROW_TYPE) {
                // The stat row is output once, after all detail records.
                executeStatRow(outputGrid, row);
            }
            // 光标向后移动
            outputGrid.addRowCursor();
        }

        cacheOutput(outputGrid);

        endOutput(outputGrid);
    }

    /** 执行标题行 */
    private void executeTitleRows() {
        // Returns at once when no title rows have been collected.
        if (titleRows == null || titleRows.size() < 1) {
            return;
        }
        for (AbstractPWDataGridRow row : this.titleRows) {
            executeTitleRow(getOutputWidget(), row);
        }
    }

    @Override
    protected boolean needPagination(AbstractPWGrid outputGrid) {
        boolean isNeedPagine = super.needPagination(outputGrid);
        if (isNeedPagine) {
            List outputRows = outputGrid.getOutputRows();
            // The last row output before the page break; if it is a title row, no detail content
            // fitted after the headers.
            AbstractPWGridRow row = ((AbstractPWGridRow) outputRows.get(outputRows.size() - 1));
            //当分页后当前页的最后一行行类型为标题行，则报错（标题行内容过多导致数据行内容无法输出）
            if (row.getRowType() == PWTitleRow.ROW_TYPE) {
                String msg = ResManager.loadKDString("每页打印标题行的内容过多，导致数据行内容无法输出，请调整模板后打印。",
                        "TitleRowEveryPageRunner_0", "bos-print-core", new Object[]{});
                throw new PrintException("0", msg);
            }
        }
        return isNeedPagine;
    }

    @Override
    protected void executePagination(PWDataGrid outputGrid)
    {
            // No page break is made, and no titles are repeated, when the parent does not need
            // one.
            if (! needPagination(outputGrid)) {
                return;
            }
            super.executePagination(outputGrid);
            //垂直子表格在新的一页原点重新打印就行了
            if(SubGridUtils.checkVSubGrid(outputGrid)) {
                // A vertical sub-grid returns here without repeating titles; other grids output
                // the held title rows after the break so they start the new page.
                return;
            }

            // 标题行输出在分页之后，否则重复输出分页之后剩余的标题行
            executeTitleRows();
    }
}
