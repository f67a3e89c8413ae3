/*
 * Outputs each row of a layout grid once, in design order, from the grid's row cursor, so output
 * that stops partway resumes at the cursor row. A hidden grid only ends its output. When splice
 * printing hands the grid to the next design page, execute returns without caching or ending the
 * output.
 */
package kd.bos.print.core.model.widget.runner.grid;

import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.model.widget.grid.layoutgrid.PWLayoutGrid;
import kd.bos.print.core.model.widget.grid.layoutgrid.PWLayoutGridRow;
import kd.bos.print.core.model.widget.runner.SpliceRelativeContext;

/**
 * 布局表格的执行器：各行按设计依次输出一次，单元格取固定文本、公式或当前数据行的字段值。
 * 放不下的行在下一页接着输出。
 */
public class LayoutGridRunner extends AbstractGridRunner<PWLayoutGrid> {

    @Override
    public void execute(IWidgetExecuteHelper helper) {
        super.execute(helper);
        PWLayoutGrid outputGrid = getOutputWidget();
        if (outputGrid.isHide()) {
            endOutput(outputGrid);
            return;
        }
        int rowCount = outputGrid.getRowsCount();
        while (outputGrid.getRowCursor() < rowCount) {
            PWLayoutGridRow row = outputGrid.getRow(outputGrid.getRowCursor());
            row.setContext(outputGrid.getContext());
            executeTitleRow(outputGrid, row);
            if (isSkipGrid()) {
                // 已交给下一设计页，从本行起由续打的表格输出
                return;
            }
            outputGrid.addRowCursor();
        }
        cacheOutput(outputGrid);
        endOutput(outputGrid);
    }

    /**
     * 拼接打印时分页会结束表格的输出，表格没有交给下一设计页续打时仍接着输出。
     */
    @Override
    protected void executePagination(PWLayoutGrid outputGrid) {
        super.executePagination(outputGrid);
        // A grid handed to the next design page is not set as the output widget again.
        if (outputWidget == null && !isSkipGrid()) {
            outputWidget = outputGrid;
        }
    }

    private boolean isSkipGrid() {
        return getRelativeContext() instanceof SpliceRelativeContext
                && ((SpliceRelativeContext) getRelativeContext()).isSkipGrid();
    }
}
