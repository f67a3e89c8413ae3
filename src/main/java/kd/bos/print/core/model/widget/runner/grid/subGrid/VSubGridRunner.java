/*
 * Renders a nested sub-grid's title, detail and statistic template rows into a parent data grid's
 * output. executeSubGrid walks the sub-grid's row cursor and sends each row type to a handler.
 * Each handler passes its own value lookup to executeSubGridRow, which copies the template row,
 * fills each cell's text, fits heights against the parent's remaining adjustable height and
 * outputs the row into the parent. Text that does not fit stays on the template row, and the title
 * and detail handlers call themselves again until none is left. The parent rows, produced rows and
 * paging markers collected along the way let dealBlankRow collapse all-blank output, and reset
 * clears them after each call.
 */
package kd.bos.print.core.model.widget.runner.grid.subGrid;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.DelayVarProvider;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.execute.R1PrintEngine;
import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.model.widget.PrintAtPage;
import kd.bos.print.core.model.widget.StyleAccess;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridColumn;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.MergeType;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWStatRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWTitleRow;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.ACellValue;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueField;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueStat;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueText;
import kd.bos.print.core.model.widget.runner.TextRunner;
import kd.bos.print.core.model.widget.runner.grid.AbstractDataGridRunner;
import kd.bos.print.core.model.widget.runner.util.AdjustHeightUtil;

public class VSubGridRunner extends AbstractDataGridRunner{

	private Set<AbstractPWGridRow> parentOutputRows = new HashSet(); //子单据插入的父单据行
	private Set<AbstractPWGridRow> subOutputRows = new HashSet();  //子单据产生的输出行
	/**
	 * Entries are only markers: dealBlankRow checks whether the queue is empty and never reads the
	 * values.
	 */
	private Queue<String> pagingFlagQ = new LinkedList(); //父单据分页类型的队列，只用来判断是否应该处理空行

	/**
	 * Supplies a cell's field value for a data source, so the same row routine can read from the
	 * data helper (titles), the current row set (details) or the stat set (statistics).
	 */
	interface SubGridDataVisitor{
		Field getFieldVal(String ds, CellValueField field);
	}
	
	/**
	 * Adds nothing beyond the superclass behaviour.
	 */
	@Override
	public void execute(IWidgetExecuteHelper helper) {
		super.execute(helper);
	}

	/**
	 * Clears per-call state so rows and paging markers from one parent row are not counted when
	 * the next executeSubGrid call decides on blank rows.
	 */
	private void reset(){
		parentOutputRows.clear();
		subOutputRows.clear();
		pagingFlagQ.clear();
	}
	
	/**
	 * Outputs every sub-grid template row once for the given parent output row; the cursor is set
	 * back to 0 at the end so the next parent row starts again from the first template row.
	 */
	public void executeSubGrid(PWDataGrid parentOutputGrid,
			AbstractPWGridRow parentRow, int maxHeightToAdjust, CollectionField data, AbstractPWGridRow parentOutputRow){
		
		parentOutputRows.add(parentOutputRow);
		getDataVisitor();
		
		PWDataGrid subDataGrid = getOutputWidget();
		
		int rowCount = subDataGrid.getRowsCount();
		
		while(subDataGrid.getRowCursor() < rowCount){
			
			AbstractPWDataGridRow row = subDataGrid.getRow(subDataGrid.getRowCursor());
			if(PWTitleRow.ROW_TYPE == row.getRowType()){ //标题行
				executeSubGridTitleRow(parentOutputGrid, parentRow, row);
			} else if(PWDetailRow.ROW_TYPE == row.getRowType()){ //明细行
			    List<DataRowSet> rowSets = data.getValue();
			    // With no detail data the detail template row produces no output; the cursor must
			    // be advanced here because continue skips the advance at the bottom of the loop.
			    if (CollectionUtils.isEmpty(rowSets)) {
			    	subDataGrid.addRowCursor();
			    	continue;
			    }
				// Each row set yields at least one output row from the same template, so three row
				// sets give three rows plus any continuation rows.
				for (DataRowSet rs : rowSets){
					executeSubGridDetailRow(parentOutputGrid, parentRow, row, rs, false);
				}
			} else if(PWStatRow.ROW_TYPE == row.getRowType()){ //统计行
				executeSubGridStatRow(parentOutputGrid, parentRow, row);
			}
			subDataGrid.addRowCursor();
		}
		
		subDataGrid.getContext().setRowCursor(0);
		
		dealBlankRow(parentOutputGrid);
		
		reset();
	}
	
	/**
	 * 判断是否需要处理子单据的空行
	 * @param parentOutputGrid
	 */
	private void dealBlankRow(PWDataGrid parentOutputGrid){
		if(parentOutputGrid.isNotBlankRow()){ //如果已经进行了跳过空行设置，则走往下步
			
			boolean shouldDeal = true;
			
			if(!pagingFlagQ.isEmpty()){//如果父单据产生了分页，则待子单据处理完成再处理，此处先不处理,因为
//				也有可能已产生了分页，但父单据处理完成还有更多空行，这时需再插入空行，给分页线让路,具体操作在
//				父单据的isNotBlankRow方法中体现
				shouldDeal = false;
			}
			
			if(shouldDeal){
				
				boolean parentAllBlank = true;
				boolean subAllBlank = true;
				
				for(AbstractPWGridRow temp : parentOutputRows){
					if(!temp.isBlankRow()){
						parentAllBlank = false;
					}
				}
				for(AbstractPWGridRow temp : subOutputRows){
					if(!temp.isBlankRow()){
						subAllBlank = false;
					}
				}
				
				if(parentAllBlank && subAllBlank){
					//将父单据产生的空行和子单据产生的空行设置成不可见
					parentOutputRows.addAll(subOutputRows);
					for(AbstractPWGridRow row : parentOutputRows){
						parentOutputGrid.getContext().
						setMaxHeightToAdjust(parentOutputGrid.getContext().getMaxHeightToAdjust()+row.getHeight());
						row.setHeight(0);
						int cellCount = row.getCellCount();
						for(int j=0;j<cellCount;j++){
							row.setCell(j, null);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Reads title values through the data helper; each recursive pass outputs one continuation row
	 * holding text left over by the previous pass.
	 */
	private void executeSubGridTitleRow(PWDataGrid parentOutputGrid,
			AbstractPWGridRow parentRow, AbstractPWGridRow subGridRow){
		
		executeSubGridRow(parentOutputGrid, parentRow, subGridRow, new SubGridDataVisitor(){
			@Override
			public Field getFieldVal(String ds, CellValueField cellValue){
				
				return helper.getDataHelper().getFieldValue(ds, cellValue.getField());
			}
		});
		
		if(subGridRow.isRemainContent()){//如果还存在未输出的内容，继续输出
			executeSubGridTitleRow(parentOutputGrid, parentRow, subGridRow);
		}
	}
	
	private void executeSubGridDetailRow(PWDataGrid parentOutputGrid,
			AbstractPWGridRow parentRow, AbstractPWGridRow subGridRow
			, DataRowSet rowSet, boolean executeRemainRow){
		
		// Statistics accumulate only on the first pass for a row set, so continuation rows do not
		// count the same data twice.
		if(statSet.hasStatField() && !executeRemainRow){
			statSet.doStats(rowSet);
		}
		
		executeSubGridRow(parentOutputGrid, parentRow, subGridRow, new SubGridDataVisitor(){
			@Override
			public Field getFieldVal(String ds, CellValueField field) {
				return rowSet.getField(field.getField());
			}
		});
		
		// The row number grows once per row set, even when one row set is split over several
		// output rows.
		if(!executeRemainRow){ //执行过剩余内容，要不要增加行号，只有第一次增加
			detailRowNumber++;
		}
		
		if(subGridRow.isRemainContent()){//如果还存在未输出的内容，继续输出
			executeSubGridDetailRow(parentOutputGrid, parentRow, subGridRow, rowSet, true);
		}
	}
	
	/**
	 * Looks up statistics by field name plus "_" plus stat type, for example a key such as
	 * amount_sum; stat rows are never continued.
	 */
	private void executeSubGridStatRow(PWDataGrid parentOutputGrid,
			AbstractPWGridRow parentRow, AbstractPWGridRow subGridRow){
		executeSubGridRow(parentOutputGrid, parentRow, subGridRow, new SubGridDataVisitor(){
			@Override
			public Field getFieldVal(String ds, CellValueField field){
				return statSet.getStatValue(field.getField() + "_" + ((CellValueStat)field).getStatType());
			}		
		});
	}
	
	/**
	 * Builds one output row from a template row: it takes the budget, sets the row height, fills
	 * every column's cell text, then outputs the row and lowers the parent's budget.
	 */
	private void executeSubGridRow(PWDataGrid parentOutputGrid,
			AbstractPWGridRow parentRow, AbstractPWGridRow subGridRow,
			SubGridDataVisitor visitor){
		
		beforeExecuteRow(parentOutputGrid);
		
		PWDataGrid subDataGrid = getOutputWidget();
		
		int columnCursor = 0;
		int columnCount = subDataGrid.getColumnCount();
		
		// This is the parent's remaining adjustable height; after output it is reduced by this
		// row's final height and written back.
		int maxHeightToAdjust = parentOutputGrid.getContext().getMaxHeightToAdjust();
		
		AbstractPWGridRow subOutputRow = subGridRow.copy();
		subOutputRow.setMaxHeightToAdjust(maxHeightToAdjust);
		
		// Captured before the flags are cleared below, so the cell loop still knows this is a
		// continuation row that must print the stored leftover text.
		boolean remainContent = subGridRow.isRemainContent();
		int remainHeight;
		if(remainContent){
			//设置自适应高度
			remainHeight = subGridRow.getReaminHeight();
			if(remainHeight < MIN_ROW_HEIGHT)
				remainHeight = MIN_ROW_HEIGHT;
			if(remainHeight != 0)
				subOutputRow.setHeight(remainHeight);
			subGridRow.setRemainContent(false); //获取到剩余高度后，设置为false
			subGridRow.setReaminHeight(0);  //获取到剩余高度后，重置为0
		}
		
		int rowHeight = subOutputRow.getHeight();
		
		int realHeight = rowHeight;
		// Example: a 50-high row with a budget of 30 is drawn 30 high, and 20 is stored with the
		// remain flag so the caller recurses for the rest.
		if(rowHeight > maxHeightToAdjust){ //输出行的高度大于了可调整的最大高度，则使用可调整的最大高度，同时剩余内容保留
			realHeight = maxHeightToAdjust;
			remainHeight = rowHeight - maxHeightToAdjust;
			subGridRow.setReaminHeight(remainHeight);
			subGridRow.setRemainContent(true);
		}
		
		int realMaxRowHeight = 0;
		
		boolean isBlankRow = true;
		
		while(columnCursor < columnCount){
			
			AbstractPWGridColumn column = subDataGrid.getColumn(columnCursor);
			int columnWidth = column.getWidth();
			
			AbstractPWGridCell cell = subGridRow.getCell(columnCursor);
			AbstractPWGridCell outputCell = cell.copy();
			
			String outputText = "";
			String dataSource = outputCell.getDatasource();
			ACellValue cellValue = outputCell.getCellValue();
			
			// Cell text source, in order: stored leftover text, static text for a blank data
			// source, system values, statistics, then ordinary fields.
			if(remainContent){
				remainHeight = subGridRow.getReaminHeight();
				outputText = cell.getOutputText();
				if(remainHeight != 0)
					subOutputRow.setHeight(remainHeight);
			} else if(StringUtils.isBlank(dataSource)){
				if (cellValue instanceof CellValueText) {
					outputText = ((CellValueText) cellValue).getValue();	
					Field outputValue = new TextField(outputText);
					TextRunner runner = (TextRunner)outputCell.getRunner();
					outputValue = runner.formatOutputValue(outputValue);
					
					outputText = outputValue.toString();
				}
			} else if(StringUtil.equals(dataSource, "$DsKey=[System]")){
				if(parentOutputGrid.getPrintAtPage() != PrintAtPage.All){
					if(StringUtil.equals(outputCell.getBindField(),"=getRowNumber()")){
						if(subOutputRow instanceof PWDetailRow){
							outputText = new TextField(String.valueOf(detailRowNumber)).toString();
						} else{
							outputText = "1";
						}
					} else {
						Object formulaResult = R1PrintEngine.runFormula(helper, outputCell, outputCell.getBindField());
						outputText = new TextField(formulaResult == null ? "" : formulaResult.toString()).toString();
					}
				}
			} else if (cellValue instanceof CellValueStat) {
				CellValueStat statField = (CellValueStat) cellValue;
				Field outputValue = visitor.getFieldVal(dataSource, statField);
				TextRunner runner = (TextRunner)outputCell.getRunner();
				outputValue = runner.formatOutputValue(outputValue);
				
				outputText = outputValue.toString();
			} else if (cellValue instanceof CellValueField) {
				CellValueField cellField = (CellValueField) cellValue;
				Field outputValue = visitor.getFieldVal(dataSource, cellField);
				TextRunner runner = (TextRunner)outputCell.getRunner();
				outputValue = runner.formatOutputValue(outputValue);
				
				outputText = outputValue.toString();
			}
			
			//获取到outputText后，进行自动调整高度
			// 根据最大高度进行自适应行高
			if(subGridRow.isRemainContent()){
				
				AdjustHeightUtil.AdjustInfo adjustInfo = AdjustHeightUtil.getInstance().adjustHeight(outputText, StyleAccess.getStyle(outputCell), columnWidth, realHeight, maxHeightToAdjust);
				outputText = adjustInfo.getUsedText();
				outputCell.setTextHeight(adjustInfo.getTextHeight());
				
				cell.setOutputText(adjustInfo.getRemainText());
			} else if(subOutputRow.isAdjustHeight() && subOutputRow.getRowType() != PWStatRow.ROW_TYPE){ //统计行不调整高度
				
				int width = columnWidth;
				int height = realHeight;
				
				if(cell.getMergeType() == MergeType.Merged){
					MergeBlock mergeBlock = cell.getMergeBlock();
					Dimension mergeInfo = super.getMergeInfo(mergeBlock);
					width = (int) mergeInfo.getWidth();
					height = (int) mergeInfo.getHeight();
				}
				
				AdjustHeightUtil.AdjustInfo adjustInfo = AdjustHeightUtil.getInstance().adjustHeight(outputText, StyleAccess.getStyle(outputCell), width, height, maxHeightToAdjust);
				int usedHeight = adjustInfo.getUsedHeight();
				outputCell.setTextHeight(adjustInfo.getTextHeight());
				
				// The row grows only by the overflow: a height of 20 with 32 used adds 12 to
				// realHeight.
				realHeight = usedHeight < height ? realHeight : realHeight +  (usedHeight - height);
				
				outputCell.setAdjustHeight(true);
				cell.setAdjustHeight(true);
				
				//adjustHeight只用来判断当前行是否有改变高度
				if(rowOverPage()){ //行跨页
					
					String remainText = adjustInfo.getRemainText();
					if (DelayVarProvider.isBindDelayVar(outputCell)) {
						// 最大高度不应改变，此变量所占的高度根据实际输出的高度进行变化
						remainText = null;
					} else {
						outputText = adjustInfo.getUsedText();
					}
					
					cell.setOutputText(remainText);
					
					if(!subGridRow.isRemainContent()){
						
						if(remainText != null){
							subGridRow.setRemainContent(true);
						}
					}
				} else if(ExecuteContext.get().isRunFast()) { //如果是提速模式，则将单元格中的内容截取掉超出宽度的部分
					if (DelayVarProvider.isBindDelayVar(outputCell)) {
						// 最大高度不应改变，此变量所占的高度根据实际输出的高度进行变化
					} else {
						outputText = adjustInfo.getUsedText();
					}
				}
			} else {
				cell.setOutputText("");
				cell.setRemainContent(false);
			}
			
			// Each cell is sized with realHeight as it stands at this column, which can still grow
			// in later columns; realMaxRowHeight keeps the largest value for the row.
			outputCell.setRectangle(new Rectangle(columnWidth, realHeight));
			outputCell.setOutputText(outputText);
			subOutputRow.addCell(outputCell); //将处理后的单元格添加的新的行中
			
			if(realHeight > realMaxRowHeight)
				realMaxRowHeight = realHeight;
			
			if(StringUtils.isNotBlank(outputText)){
				isBlankRow = false;
			}
			
			columnCursor++;
		}
		
		// A row without text is flagged blank only when the parent skips blank rows or this is a
		// continuation row.
		if(isBlankRow && (parentOutputGrid.isNotBlankRow() || remainContent)){
			subOutputRow.setBlankRow(true);
		}

		
		// Stretches every non-null cell to the tallest height found so that cells in the row line
		// up.
		if(subOutputRow.isAdjustHeight() || subGridRow.isRemainContent()){
			//进行合并单元格高度调整
			int cellCount = subOutputRow.getCellCount();
			int cellIndex = 0;
			while( cellIndex < cellCount){
				AbstractPWGridCell cell = subOutputRow.getCell(cellIndex);
				if(cell == null){
					cellIndex++;
					continue;
				}
				cell.adjustHeight(realMaxRowHeight);
				cellIndex++;
			}
		}
		subOutputRow.setHeight(realMaxRowHeight);

		subOutputRow.setSubRow(true); //设置为嵌套行
		parentOutputGrid.outputRow((AbstractPWDataGridRow)subOutputRow); //输出到父输出行
		
		//从父单据的可调整高度中减去子单据原始展现的行高
		maxHeightToAdjust -= subOutputRow.getHeight();
		parentOutputGrid.getContext().setMaxHeightToAdjust(maxHeightToAdjust);
		
		subOutputRows.add(subOutputRow);
		
		// If paging happens before the last template row, a marker defers blank handling until the
		// parent finishes. On the last template row the blank check runs at once, because the
		// parent may still add rows.
		if(parentOutputGrid.isNotBlankRow()){ //如果设置了跳过空行，则看是否产生了分页，如果有则先不处理
			int rowCount = subDataGrid.getRowsCount();
			int currentRowCursor = subDataGrid.getRowCursor();
			
			if(currentRowCursor != rowCount - 1 && needPagination(parentOutputGrid)){
				pagingFlagQ.offer("paging");//产生了分页，则往队列中增加一个数据
			} else if(currentRowCursor == rowCount - 1 && needPagination(parentOutputGrid)){ //子单据已处理完成，但父单据可能还有更多的行，所以需要判断

				dealBlankRow(parentOutputGrid);
			}
		}
	}
	
	/**
	 * Compares the sums of all column widths; equal totals return false.
	 */
	public boolean isSubGWGreaterThanParentGW(PWDataGrid parentGrid, PWDataGrid subGrid){
		
		int subGridWidth = 0;
		int parentGridWidth = 0;
		
		int subColCount = subGrid.getColumnCount();
		for(int i=0;i<subColCount;i++){
			subGridWidth += subGrid.getColumn(i).getWidth();
		}
		
		int parentColCount = parentGrid.getColumnCount();
		for(int j=0;j<parentColCount;j++){
			parentGridWidth += parentGrid.getColumn(j).getWidth();
		}
		
		return subGridWidth > parentGridWidth ? true:false;
	}
}
