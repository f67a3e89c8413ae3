/*
 * Lays out a data grid by walking its template rows in order: title rows, a detail row repeated
 * for each record of the grid's data source, and stat rows. A spliced print can stop inside the
 * detail records and resume from the saved iterator on the next call.
 */
package kd.bos.print.core.model.widget.runner.grid;

import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.PdIterator;
import kd.bos.print.core.data.R1PDataVisitor;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWStatRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWTitleRow;
import kd.bos.print.core.model.widget.runner.SpliceRelativeContext;

public class NormalRunner extends AbstractDataGridRunner {

	@Override
	public void execute(IWidgetExecuteHelper helper) {
		super.execute(helper);
		PWDataGrid outputGrid = getOutputWidget();
		// A hidden grid returns before any output is cached or ended.
		if (outputGrid.isHide()) {
			return;
		}
		// 遍历生成rows
		int rowCount = outputGrid.getRowsCount();
		while (outputGrid.getRowCursor() < rowCount) {
			AbstractPWDataGridRow row = outputGrid.getRow(outputGrid.getRowCursor());
			row.setContext(outputGrid.getContext());
			if (row.getRowType() == PWTitleRow.ROW_TYPE) {
				executeTitleRow(outputGrid, row);
			} else if (row.getRowType() == PWDetailRow.ROW_TYPE) {
				R1PDataVisitor dataVisitor = getDataVisitor();
				if (dataVisitor == null) {
					// With no data visitor, the detail template goes through the title path. The
					// cursor is advanced here because continue skips the shared advance below.
					executeTitleRow(outputGrid, row);
					outputGrid.addRowCursor();
					continue;
				}
				CollectionField entryField = dataVisitor.getCollectionField(outputGrid.getDatasource());
				PdIterator iterator = entryField.iterator();
				// A spliced print resumes from the iterator saved for this grid. Otherwise the
				// records are read from the start.
				if (getRelativeContext() instanceof SpliceRelativeContext) {
					PdIterator temp = ((SpliceRelativeContext) getRelativeContext()).getGridDataMap()
							.get(outputGrid.getId());
					if (temp != null) {
						iterator = temp;
					}
				}
				while (iterator.hasNext()) {
					executeDetailRow(outputGrid, row, iterator);
					// On a skip signal the position is saved and the call ends, with no cache or
					// endOutput.
					if (getRelativeContext() instanceof SpliceRelativeContext
							&& ((SpliceRelativeContext) getRelativeContext()).isSkipGrid()) {
						((SpliceRelativeContext) getRelativeContext()).setGridDataMap(outputGrid.getId(),
								iterator);
						return;
					}
					// Rows with content left reuse the same record on the next pass.
					if (!row.isRemainContent()) {
						iterator.next();
					}
				}
			} else if (row.getRowType() == PWStatRow.ROW_TYPE) {
				executeStatRow(outputGrid, row);
			}
			outputGrid.addRowCursor();
		}
		cacheOutput(outputGrid);
		endOutput(outputGrid);
	}

	@Override
	protected boolean isOnlyTitleRow(PWDataGrid outputGrid) {
		return false;
	}

}
