/*
 * Renders a data grid as fixed-size pages: each page replays every configured row once, with the
 * detail row repeated fixedRowCount times, filled from the collection iterator and padded with
 * blank rows once the data runs out. Title rows print on the first page, or on every page if
 * flagged; stat rows print on the page where the data ends, or on every page if flagged. After
 * each page, executePagination caches the output and resets the row cursor to 0; if records
 * remain, the page stats are cleared, the page index is increased and the adjustable height is
 * reset. Without a data visitor or data, executeNoDataGrid outputs a single page, and endOutput
 * always runs last.
 */
package kd.bos.print.core.model.widget.runner.grid;

import java.awt.Rectangle;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.PdIterator;
import kd.bos.print.core.data.R1PDataVisitor;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.exception.PrintException;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWStatRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWTitleRow;

/**
 * 表格模板运行类
 */
public class TemplateRunner extends AbstractDataGridRunner {

    @Override
    public void execute(IWidgetExecuteHelper helper) {
        // The parent's execute runs before the output grid and data visitor are read below.
        super.execute(helper);
        PWDataGrid outputGrid = getOutputWidget();
        int fixedRowCount = outputGrid.getFixedRowCount(); // 获取固定行数
        int rowCount = outputGrid.getRowsCount(); // 获取行数
        R1PDataVisitor dataVisitor = getDataVisitor();
        if (dataVisitor == null) {
            executeNoDataGrid(outputGrid, fixedRowCount, rowCount);
        } else {
            CollectionField entryField = dataVisitor.getCollectionField(outputGrid.getDatasource());
            PdIterator iterator = entryField.iterator();
            // Stays true only while the first page is built, so title rows without the every-page
            // flag print once.
            boolean isFirstOutput = Boolean.TRUE;
            // 无数据时按无数据表格输出
            if (!iterator.hasNext()) {
                executeNoDataGrid(outputGrid, fixedRowCount, rowCount);
            } else {
                // Each pass of this loop builds one page; with 4 records and fixedRowCount 2 it
                // makes two full pages, and with 5 records a third page holding one record and one
                // blank row.
                while (iterator.hasNext()) {
                    //按行配置输出
                    for (int i = 0; i < rowCount; i++) {
                        AbstractPWDataGridRow row = outputGrid.getRow(i);
                        row.setContext(outputGrid.getContext());
                        if (row.getRowType() == PWTitleRow.ROW_TYPE) {
                            if (isFirstOutput || row.isDisplayEveryPage()) {
                                executeTitleRow(outputGrid, row);
                            }
                        } else if (row.getRowType() == PWDetailRow.ROW_TYPE) {
                            // The single detail row template is repeated fixedRowCount times, so
                            // every page has the same number of detail lines.
                            for (int loop = 0; loop < fixedRowCount; loop++) {
                                if (iterator.hasNext()) {
                                    // 输出数据展现行
                                    executeDetailRow(outputGrid, row, iterator);
                                    // The iterator advances only after the detail row has been
                                    // output from the current record.
                                    iterator.next();
                                } else {
                                    // 输出空白行
                                    executeBlankRow(outputGrid, row);
                                }
                            }
                        } else if (row.getRowType() == PWStatRow.ROW_TYPE) {
                            // This runs after the page's detail lines, so hasNext is false only on
                            // the page that used up the data; in the 4-record example the stat row
                            // appears on page 2.
                            if (!iterator.hasNext() || row.isDisplayEveryPage()) {
                                executeStatRow(outputGrid, row);
                            }
                        }
                        // 光标向后移动
                        outputGrid.addRowCursor();
                    }
                    // Cleared after the first page so later pages skip title rows that lack the
                    // every-page flag.
                    isFirstOutput = Boolean.FALSE;
                    // 结束本页
                    executePagination(outputGrid);
                    // The next-page state is set only when records remain; otherwise the loop ends
                    // after this page.
                    if (iterator.hasNext()) {
                        // 开始下页
                        // 清空本页统计数据
                        statSet.clearPageStat();
                        // 设置下一页标识
                        outputGrid.setPageIndex(outputGrid.getPageIndex() + 1);
                        // 重置可调整高度：容器高度减去表格在新页的起始位置
                        outputGrid.getContext().setMaxHeightToAdjust(outputGrid.getContext().getContainerHeight()
                                - (int) outputGrid.getRectangle().getY());
                    }
                }
            }
        }
        endOutput(outputGrid);
    }

    /**
     * Outputs one empty page by sending every row through executeTitleRow, ending with the same
     * pagination step as the data path.
     */
    private void executeNoDataGrid(PWDataGrid outputGrid, int fixedRowCount, int rowCount) {
        for (int i = 0; i < rowCount; i++) {
            AbstractPWDataGridRow row = outputGrid.getRow(i);
            row.setContext(outputGrid.getContext());

            if (row.getRowType() == PWDetailRow.ROW_TYPE) {
                for (int loop = 0; loop < fixedRowCount; loop++) {
                    // The detail row goes through executeTitleRow once per fixed line, and
                    // detailRowNumber still counts each of those lines.
                    executeTitleRow(outputGrid, row);
                    detailRowNumber++;
                }
            } else {
                executeTitleRow(outputGrid, row);
            }
            // 光标向后移动
            outputGrid.addRowCursor();
        }
        executePagination(outputGrid);
    }

    private void executeBlankRow(PWDataGrid outputGrid, AbstractPWGridRow row) {
        // The field supplier returns NullField for every field, so the detail row's cells are
        // output without data while detailRowNumber still advances.
        executeRow(outputGrid, row, (ds, field) -> NullField.get());
        detailRowNumber++;
    }

    @Override
    public void endOutput(AbstractPrintWidget outputWidget) {
        // 结束表格输出
        this.outputWidget = null;
    }

    @Override
    protected boolean isAdjuestHeightRow(AbstractPWGridRow outputRow) {
        // No row of this runner is treated as height-adjustable, in line with its fixed number of
        // detail lines per page.
        return false;
    }

    /**
     * Sets the grid height to the sum of the first-cell heights of all output rows, skipping rows
     * without a cell 0; rows of 20, 20 and 30 give 70, while x, y and width stay unchanged.
     */
    @Override
    public void recordPosition(AbstractPWGrid grid) {
        // 记录表格高度、位置
        List<AbstractPWGridRow> outputRows = outputWidget.getOutputRows();
        double gridHeight = 0.0;
        AbstractPWGridCell cell;
        for (AbstractPWGridRow row : outputRows) {
            if ((cell = row.getCell(0)) == null) {
                continue;
            }
            gridHeight += cell.getRectangle().getHeight();
        }
        Rectangle rectangle = grid.getRectangle();
        rectangle.setRect(rectangle.getX(), rectangle.getY(), rectangle.getWidth(), gridHeight);
        if (outputWidget.isCanvasWidget()) {
            getRelativeContext().recordPosition(grid);
        }
    }

    @Override
    public void beginOutput(AbstractPrintWidget outputWidget) {
        // 开始表格输出
        // 记录绝对位置
        if (outputWidget.isCanvasWidget()) {
            // Only canvas widgets have their position recorded in the relative context.
            getRelativeContext().recordPosition(outputWidget);
        }
    }

    @Override
    protected void beforeExecuteRow(PWDataGrid outputGrid) {
        // Throws when the row at the cursor is taller than the remaining adjustable height; with
        // 50 left and a 60-high row, printing stops with this exception.
        int maxAdjustHeight = outputGrid.getContext().getMaxHeightToAdjust();
        int rowCursor = outputGrid.getRowCursor();
        int rowHeight = outputGrid.getRow(rowCursor).getHeight();
        if (maxAdjustHeight < rowHeight) {
            throw new PrintException("0", ResManager.loadKDString("打印执行过程中遇到异常，异常原因：模板设计不合理，请检查数据表格设计时，是否超出画布。", "TemplateRunner_0", "bos-print-core", new Object[0]));
        }
    }

    @Override
    protected void executePagination(PWDataGrid outputGrid) {
        // Caches unconditionally, and the reset cursor lets the next page's row loop in execute
        // start again at row 0.
        cacheOutput(outputGrid);
        // 光标移到表格首行
        outputGrid.getContext().setRowCursor(0);
    }
}
