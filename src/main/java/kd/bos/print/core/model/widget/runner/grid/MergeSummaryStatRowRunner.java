/*
 * Lays out a data grid whose detail rows are merged by a grouping field, with stat rows repeated
 * at the foot of every page and other stat rows printed once at the end. execute sorts the
 * template rows into title, detail and stat rows, subtracts the every-page stat height from the
 * space left, and writes the titles. It then writes each group's detail rows followed by its merge
 * summary. beforeExecuteRow, needPagination and executePagination break pages when the next row no
 * longer fits, closing each page with its stat rows and opening the next with its repeating
 * titles. A spliced print can stop part-way and resume at the same group and record.
 */
package kd.bos.print.core.model.widget.runner.grid;

import java.awt.Rectangle;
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
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.grid.AbstractPWGrid;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWStatRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWTitleRow;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueField;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueStat;
import kd.bos.print.core.model.widget.runner.SpliceRelativeContext;

/**
 * 明细控件合并汇总+每页统计行输出。
 *
 */
public class MergeSummaryStatRowRunner extends AbstractMergeSummaryRunner {
	/**
	 * Set once every detail row has been written, so the final pagination check adds no further
	 * every-page stat rows.
	 */
	private boolean isLastPage;
	/**
	 * Title rows flagged to show on every page, written again at the top of each new page by
	 * executePagination.
	 */
	private List<AbstractPWDataGridRow> titleRows = new ArrayList<AbstractPWDataGridRow>();
	/**
	 * Every-page stat rows, written before each page break and once more at the end.
	 */
	private List<AbstractPWDataGridRow> statRows = new ArrayList<AbstractPWDataGridRow>();
	/**
	 * Stat rows not flagged for every page, written once after all other output.
	 */
	private List<AbstractPWDataGridRow> lastStatRows = new ArrayList<AbstractPWDataGridRow>();
	/**
	 * The detail row template; if the grid holds several, the last one scanned is used.
	 */
	private AbstractPWDataGridRow dataRow;
	/**
	 * Total height of the every-page stat rows, held back from each page's free height so those
	 * rows always fit.
	 */
	private double statRowHeight;

	@Override
	public void execute(IWidgetExecuteHelper helper) {
		super.execute(helper);

		PWDataGrid outputGrid = getOutputWidget();

		// 取title,data,stat的row
		List<AbstractPWDataGridRow> tempTitleRows = new ArrayList<AbstractPWDataGridRow>();
		int rowCount = outputGrid.getRowsCount();
		for (int index = 0; index < rowCount; index++) {
			AbstractPWDataGridRow row = outputGrid.getRow(index);
			row.setContext(outputGrid.getContext());
			if (row.getRowType() == PWTitleRow.ROW_TYPE) {
				tempTitleRows.add(row);
				if (row.isDisplayEveryPage()) {
					titleRows.add(row);
				}
			} else if (row.getRowType() == PWDetailRow.ROW_TYPE) {
				dataRow = row;
			} else if (row.getRowType() == PWStatRow.ROW_TYPE) {
				if (row.isDisplayEveryPage()) {
					statRows.add(row);
					statRowHeight += row.getHeight();
				} else {
					lastStatRows.add(row);
				}
			}
		}

		// 预留每页统计行的高度
		int maxHeightToAdjust = outputGrid.getContext().getMaxHeightToAdjust();
		// Example: 800 free and stat rows of 20 and 25 leave 755 for titles and detail rows.
		maxHeightToAdjust = (int) (maxHeightToAdjust - statRowHeight);
		outputGrid.getContext().setMaxHeightToAdjust(maxHeightToAdjust);
		// title / summary row
		for (AbstractPWDataGridRow row : tempTitleRows) {
			executeTitleRow(outputGrid, row);
			outputGrid.addRowCursor();
		}
		// 处理合并汇总
		R1PDataVisitor dataVisitor = getDataVisitor();
		if (dataVisitor != null) {
			CollectionField entryField = dataVisitor.getCollectionField(outputGrid.getDatasource());
			// 先保存一份原始数据，因为拿到的数据是直接引用
			List<DataRowSet> ori = new ArrayList<>(entryField.getValue().size());
			for (DataRowSet drs : entryField.getValue()) {
				ori.add(drs.deepCopy());
			}
			String mergeByField = ((PWDetailRow) dataRow).getMergeByField();
			((PWDetailRow) dataRow).getMergeSummaryField();
			// 没有配置分组字段不合并
			if (StringUtils.isNotBlank(mergeByField)) {
				// Each key is a group value and its list holds that group's rows; handMergeSummary
				// runs after each group's details.
				Map<Object, List<DataRowSet>> dataRowSetEveryGroup = packageMergeData(entryField, (PWDetailRow) dataRow);
				Iterator<Map.Entry<Object, List<DataRowSet>>> it = dataRowSetEveryGroup.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<Object, List<DataRowSet>> next = it.next();
					group = next.getKey();
					List<DataRowSet> dataRowSetList = next.getValue();
					PdIterator<?> iterator = null;
					// On a resumed splice print, groups before the interrupted one are skipped and
					// that group continues from its saved iterator. The stored group is then
					// cleared, so later groups start from their own lists.
					if (getRelativeContext() instanceof SpliceRelativeContext) {
						Object lastGroup = ((SpliceRelativeContext) getRelativeContext()).getGroup();
						if (lastGroup != null) {
							// 续打时跳过已输出的分组
							if (!group.equals(lastGroup)) {
								continue;
							}
							iterator = ((SpliceRelativeContext) getRelativeContext()).getGridDataMap()
									.get(outputGrid.getId());
							((SpliceRelativeContext) getRelativeContext()).setGroup(null);
						} else {
							iterator = new CollectionField(dataRowSetList).iterator();
						}
					} else {
						iterator = new CollectionField(dataRowSetList).iterator();
					}
					outputGrid.getContext().setGridIterator(iterator);
					// The iterator can be null when no iterator was saved for this grid, and the
					// group then prints no detail rows.
					while (iterator != null && iterator.hasNext()) {
						executeDetailRow(outputGrid, dataRow, iterator);
						// On a skip signal the iterator and group are stored so the next call
						// resumes at the same record. Returning here also skips the summary, the
						// stat rows and endOutput.
						if (getRelativeContext() instanceof SpliceRelativeContext
								&& ((SpliceRelativeContext) getRelativeContext()).isSkipGrid()) {
							((SpliceRelativeContext) getRelativeContext()).setGridDataMap(outputGrid.getId(), iterator);
							((SpliceRelativeContext) getRelativeContext()).setGroup(group);
							return;
						}
						// While the row still has content left, the iterator stays on the same
						// record so executeDetailRow gets it again.
						if (!dataRow.isRemainContent()) {
							iterator.next();
						}
					}
					handMergeSummary(outputGrid, group);
				}
			}
			entryField.setValue(ori);
		} else {
			// With no data visitor, the detail template is written through the title path, without
			// record data.
			executeTitleRow(outputGrid, dataRow);
			outputGrid.addRowCursor();
		}

		// end
		isLastPage = true;
		// 为了需要判断是否需要分页，多加一行
		outputGrid.addRowCursor();
		// 每页统计行
		executeStatRows();
		// The check runs with isLastPage set, so it may still start a new page but writes no more
		// every-page stat rows.
		beforeExecuteRow(outputGrid);
		// 最后一页的统计行
		executeLastStatRows();
		isNeedhandMergeSummar = false;
		cacheOutput(outputGrid);
		endOutput(outputGrid);
	}

	@Override
	protected void beforeExecuteRow(PWDataGrid outputGrid) {
		// Advancing the cursor lets needPagination measure the following template row.
		if (needPagination(outputGrid)) {
			if (!isLastPage) {
				// 为了需要判断是否需要分页，多加一行
				outputGrid.addRowCursor();
				List outputRows = outputGrid.getOutputRows();

				// A page that ends on a repeated title row holds no detail rows, and a new page
				// would fill with titles again, so printing stops with an error.
				if (outputGrid.isTitleRowEveryPage() && outputRows.size() > 0
						&& ((AbstractPWGridRow) outputRows.get(outputRows.size() - 1)).getRowType() == PWTitleRow.ROW_TYPE) {
					String msg = ResManager.loadKDString(
							"每页打印标题行的内容过多，导致数据行内容无法输出，请调整模板后打印。",
							"TitleRowEveryPageRunner_0", "bos-print-core", new Object[0]);
					throw new PrintException("0", msg);
				}
				// The page is closed with its every-page stat rows before the break.
				executeStatRows();
			}

			executePagination(outputGrid);
		}
	}

	private void executeTitleRows() {
		if (titleRows == null || titleRows.size() < 1) {
			return;
		}
		for (AbstractPWDataGridRow row : titleRows) {
			executeTitleRow(getOutputWidget(), row);
			getOutputWidget().addRowCursor();
		}
	}

	private void executeStatRows() {
		if (statRows == null || statRows.size() < 1) {
			return;
		}
		PWDataGrid outputWidget = getOutputWidget();
		for (AbstractPWDataGridRow row : statRows) {
			int maxHeightToAdjust = outputWidget.getContext().getMaxHeightToAdjust();
			// Gives back the height reserved for this row so it fits. For example, 0 free plus a
			// 20-high row gives 20.
			maxHeightToAdjust += row.getHeight();
			outputWidget.getContext().setMaxHeightToAdjust(maxHeightToAdjust);
			executeRow(outputWidget, row, (CellValueField ds, CellValueField field) -> {
				return getStatVal(ds, (CellValueStat) field);
			});
			getOutputWidget().addRowCursor();
		}
		// After the last run the list is emptied, so any later call writes nothing.
		if (isLastPage) {
			statRows.clear();
		}
	}

	@Override
	protected boolean rowOverPage() {
		return Boolean.FALSE;
	}

	private void executeLastStatRows() {
		for (AbstractPWDataGridRow row : lastStatRows) {
			// These rows use the base stat output once, with no reserved height.
			super.executeStatRow(getOutputWidget(), row);
			getOutputWidget().addRowCursor();
		}
	}

	@Override
	protected boolean needPagination(AbstractPWGrid outputGrid) {
		// 剩余高度
		int maxAdjustHeight = outputGrid.getContext().getMaxHeightToAdjust();
		// 当前行游标
		int rowCursor = outputGrid.getRowCursor();
		int rowsCount = outputGrid.getRowsCount();
		// The cursor indexes template rows, and past the last one there is no row to measure and
		// no break.
		if (rowCursor >= rowsCount) {
			return false;
		}
		int rowHeight = outputGrid.getRow(rowCursor).getHeight();
		// Example: 15 free and a next row of 20 high means a break.
		if (rowHeight > maxAdjustHeight) {
			return true;
		}

		return false;
	}

	@Override
	protected void executePagination(PWDataGrid outputGrid) {
		// 分页前： 缓存当前已计算好的行
		cacheOutput(outputGrid);
		// A result of -1 means the every-page pool gives no position, so the grid starts below the
		// header.
		int relativeY = getRelativeContext().scanYFromEveryPagePool(outputGrid);
		int startY = getHeaderHeight();
		if (relativeY != -1) {
			startY = relativeY;
		}
		outputGrid.setPageIndex(outputGrid.getPageIndex() + 1);
		Rectangle rectangle = outputGrid.getRectangle();
		rectangle.setRect(rectangle.getX(), startY, rectangle.getWidth(), rectangle.getHeight());
		// 可分配高度
		outputGrid.getContext()
				.setMaxHeightToAdjust((int) (outputGrid.getContext().getContainerHeight() - startY - statRowHeight));

		executeTitleRows();
	}

	@Override
	public void cacheOutput(AbstractPrintWidget outputWidget) {
		PWDataGrid grid = (PWDataGrid) outputWidget;
		super.cacheOutput(grid);
		// The cursor goes back to 0 and the per-page statistics are cleared, so the next page
		// starts its stat values fresh.
		grid.getContext().setRowCursor(0);
		statSet.clearPageStat();
	}
}
