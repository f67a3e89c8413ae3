/*
 * Lays out a data grid with stat rows repeated at the foot of every page and other stat rows
 * printed once at the end. execute sorts the template rows, holds back the every-page stat height
 * from the free space, writes the titles, then writes one detail row per record. When the next row
 * no longer fits, beforeExecuteRow checks for a page made only of repeated titles, writes the stat
 * rows, and calls executePagination. executePagination moves the grid to the next page and repeats
 * the flagged title rows. The stat-row lists and their height are kept in fields for these later
 * calls.
 */
package kd.bos.print.core.model.widget.runner.grid;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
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

/**
 * 控件明细+每页统计行输出。
 */
public class StatRowEveryPageRunner extends AbstractDataGridRunner {
	/**
	 * Set after the detail rows, so the final pagination check writes no more every-page stat
	 * rows.
	 */
	private boolean isLastPage;
	/**
	 * Title rows shown on every page, repeated after each break.
	 */
	private List<AbstractPWDataGridRow> titleRows = new ArrayList<AbstractPWDataGridRow>();
	private List<AbstractPWDataGridRow> statRows = new ArrayList<AbstractPWDataGridRow>();
	/**
	 * Stat rows written only once, at the end.
	 */
	private List<AbstractPWDataGridRow> lastStatRows = new ArrayList<AbstractPWDataGridRow>();
	private AbstractPWDataGridRow dataRow;
	/**
	 * Height held back from each page's free space for the every-page stat rows.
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
		// Example: 600 free and one 30-high stat row leave 570.
		maxHeightToAdjust = (int) (maxHeightToAdjust - statRowHeight);
		outputGrid.getContext().setMaxHeightToAdjust(maxHeightToAdjust);
		// title / summary row
		for (AbstractPWDataGridRow row : tempTitleRows) {
			executeTitleRow(outputGrid, row);
			outputGrid.addRowCursor();
		}
		// detail row
		R1PDataVisitor dataVisitor = getDataVisitor();
		if (dataVisitor != null) {
			CollectionField entryField = dataVisitor.getCollectionField(outputGrid.getDatasource());
			PdIterator iterator = entryField.iterator();
			// All records are written in one call, with no splice resume or skip.
			while (iterator.hasNext()) {
				executeDetailRow(outputGrid, dataRow, iterator);
				// A row with content left gets the same record again.
				if (!dataRow.isRemainContent()) {
					iterator.next();
				}
			}
		} else {
			// With no data visitor, the detail template is written through the title path.
			executeTitleRow(outputGrid, dataRow);
			outputGrid.addRowCursor();
		}
		// end
		isLastPage = true;
		// 为了需要判断是否需要分页，多加一行
		outputGrid.addRowCursor();
		// 每页统计行
		executeStatRows();
		// With isLastPage set, this may still break the page but adds no stat rows.
		beforeExecuteRow(outputGrid);
		// 最后一页的统计行
		executeLastStatRows();
		cacheOutput(outputGrid);
		endOutput(outputGrid);
	}

	@Override
	protected void beforeExecuteRow(PWDataGrid outputGrid) {
		if (needPagination(outputGrid)) {
			// This check runs before every break, the final one included. A page ending on a
			// repeated title row could hold no detail rows, so printing stops with an error.
			if (outputGrid.isTitleRowEveryPage()) {
				List outputRows = outputGrid.getOutputRows();
				if (outputRows.size() > 0) {
					AbstractPWGridRow row = (AbstractPWGridRow) outputRows.get(outputRows.size() - 1);
					if (row.getRowType() == PWTitleRow.ROW_TYPE) {
						String msg = ResManager.loadKDString("每页打印标题行的内容过多，导致数据行内容无法输出，请调整模板后打印。",
								"TitleRowEveryPageRunner_0", "bos-print-core", new Object[0]);
						throw new PrintException("0", msg);
					}
				}
			}
			// Advancing the cursor lets needPagination measure the next template row.
			if (!isLastPage) {
				// 为了需要判断是否需要分页，多加一行
				outputGrid.addRowCursor();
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
			// Returns the reserved height for this row so it fits in the space held back.
			maxHeightToAdjust += row.getHeight();
			outputWidget.getContext().setMaxHeightToAdjust(maxHeightToAdjust);
			executeRow(outputWidget, row, (CellValueField ds, CellValueField field) -> {
				return getStatVal(ds, (CellValueStat) field);
			});
			getOutputWidget().addRowCursor();
		}
		// Emptied after the last run so any later call writes nothing.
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
			// Written through the base stat output, using no reserved height.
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
		// Past the last template row there is nothing to measure, so there is no break.
		if (rowCursor >= rowsCount) {
			return false;
		}
		int rowHeight = outputGrid.getRow(rowCursor).getHeight();
		// Example: 10 free and a 25-high row force a break.
		if (rowHeight > maxAdjustHeight) {
			return true;
		}

		return false;
	}

	@Override
	protected void executePagination(PWDataGrid outputGrid) {
		// 分页前： 缓存当前已计算好的行
		cacheOutput(outputGrid);
		// -1 means the every-page pool gives no position, so the header height is used.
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
		// The cursor resets and the per-page statistics are cleared for the new page.
		grid.getContext().setRowCursor(0);
		statSet.clearPageStat();
	}

}
