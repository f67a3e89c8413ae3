/*
 * Picks, from the template rows of a data grid, which concrete runner will lay the grid out, then
 * hands execution and output setup to that runner. setWidget scans the rows once and stores the
 * chosen runner in a field; execute and beginOutput only forward to it. The choice follows a fixed
 * priority: grouping first, then merge summary, fixed rows per page, a stat row on every page, a
 * title row on every page, linked sub-grids, and finally the plain runner. So setWidget has to run
 * before execute or beginOutput.
 */
package kd.bos.print.core.model.widget.runner.grid;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWGroupRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWStatRow;
import kd.bos.print.core.model.widget.runner.AbstractRunner;
import kd.bos.print.core.model.widget.runner.grid.subGrid.HSubGridRunner;
import kd.bos.print.core.model.widget.runner.grid.subGrid.VSubGridRunner;

/**
 * @desc 数据表格的执行器 <br/>
 * 在设置元素时，需要根据数据的情况选择一个最合适的执行器处理
 */
public class DataGridRunner extends AbstractRunner<PWDataGrid> {
    /**
     * 根据数据和模板，计算一个最合适的执行器
     */
    AbstractDataGridRunner runner = null;

    /**
     * 创建数据表格的执行器
     */
    public DataGridRunner() {
    }

    /**
     * 设置要输出的元素，并选择执行器
     *
     * @param outputWidget
     *         生成器要处理的元素
     */
    @Override
    public void setWidget(IPrintWidget outputWidget) {
        // The parent call must come first, because getOutputWidget reads back the widget that it
        // stores.
        super.setWidget(outputWidget);
        PWDataGrid outputGrid = getOutputWidget();
        // 是否存在分组
        boolean isExistGroupRow = false;
        // 是否存在合并计算
        // 有标记列的合并
        boolean isMergeSummary = false;
        // The scan stops at the first group row, because grouping outranks every other runner. A
        // detail row counts as a merge summary only when its merge-by field equals the bind field
        // of one of its own cells.
        for (int i = 0; i < outputGrid.getRowsCount(); i++) {
            if (outputGrid.getRow(i).getRowType() == PWGroupRow.ROW_TYPE) {
                isExistGroupRow = true;
                break;
            } else if (outputGrid.getRow(i).getRowType() == PWDetailRow.ROW_TYPE
                && StringUtils.isNotBlank((((PWDetailRow)outputGrid.getRow(i)).getMergeByField()))) {
                for (int j = 0; j < outputGrid.getRow(i).getCellCount(); j++) {
                    if ((((PWDetailRow)outputGrid.getRow(i)).getMergeByField())
                        .equals(outputGrid.getRow(i).getCell(j).getBindField())) {
                        isMergeSummary = true;
                        break;
                    }
                }
            }
        }
        // Example: no group row, a detail row merging by "qty" with a cell bound to "qty", rows
        // not fixed per page, no sub-grids, and a stat row printed on every page. That grid gets
        // MergeSummaryStatRowRunner; without the every-page stat row it gets MergeSummaryRunner.
        if (isExistGroupRow) { // 存在分组
            runner = new GroupRunner();
        } else if (isMergeSummary && !outputGrid.isFixedRowAtPage()
            && (outputGrid.getSubDataGrids() == null || outputGrid.getSubDataGrids().isEmpty())) {
            if (hasStatRowEveryPage(outputGrid)) {// 不存在分组，存在合计行每页打印
                runner = new MergeSummaryStatRowRunner();
            } else {
                runner = new MergeSummaryRunner();
            }
        } else if (outputGrid.isFixedRowAtPage()) {
            runner = new TemplateRunner();
        } else if (hasStatRowEveryPage(outputGrid)) {// 不存在分组，存在合计行每页打印
            runner = new StatRowEveryPageRunner();
        } else if (outputGrid.isTitleRowEveryPage()) {// 标题行每页打印
            runner = new TitleRowEveryPageRunner();
        } else if (outputGrid.isSubGrid()) {// 非合并行/合计情况下处理联动分表
            // The instanceof checks keep an existing runner of the same kind. A direction other
            // than "bottom" or "right" leaves the runner field as it was.
            if ("bottom".equals(outputGrid.getSubGridDirection())
                && !(runner instanceof VSubGridRunner)) { // 纵向分表
                runner = new VSubGridRunner();
            } else if ("right".equals(outputGrid.getSubGridDirection())
                && !(runner instanceof HSubGridRunner)) {// 横向分表
                runner = new HSubGridRunner();
            }
        } else { // 普通模板
            runner = new NormalRunner();
        }
    }

    /**
     * @Description: 表格是否存在每页打印的合计行
     * @param outputGrid
     * @return: boolean
     */
    private boolean hasStatRowEveryPage(PWDataGrid outputGrid) {
        // A grid with linked sub-grids never reports an every-page stat row, which also keeps such
        // grids away from both stat-row runners.
        if (outputGrid.getSubDataGrids() != null && !outputGrid.getSubDataGrids().isEmpty()) {
            return false;
        }
        int rowCount = outputGrid.getRowsCount();
        for (int index = 0; index < rowCount; index++) {
            AbstractPWDataGridRow row = outputGrid.getRow(index);
            if (row.getRowType() == PWStatRow.ROW_TYPE && row.isDisplayEveryPage()) {
                return true;
            }
        }

        return false;
    }

    /**
     * 执行处理
     *
     * @param helper
     *         执行的辅助信息对象
     */
    @Override
    public void execute(IWidgetExecuteHelper helper) {
        // The runner stays null until setWidget has chosen one.
        runner.execute(helper);
    }

    /**
     * 生成元素的初始化
     *
     * @param outputWidget
     *         生成器要处理的元素
     */
    @Override
    public void beginOutput(AbstractPrintWidget outputWidget) {
        // 必须传递，重要的信息在上下文中
        runner.setRelativeContext(this.getRelativeContext());
        // The context is set before setWidget and beginOutput, so the chosen runner already sees
        // the shared context while it initialises.
        runner.setWidget(outputWidget);
        // 初始化执行器的输出
        runner.beginOutput(outputWidget);
    }
}
