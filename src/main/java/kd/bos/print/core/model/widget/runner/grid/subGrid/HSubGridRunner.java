/*
 * Builds output cells for a right-expanding sub grid and appends them to rows the parent grid has
 * made, widening the parent's output columns once to hold the sub grid's columns. dataIndex
 * carries across executeSubGrid calls until resetDataIndex sets it to zero, so a parent row split
 * over pages goes on with the next record. Further records of one parent record become copies of
 * the parent row, with blank parent cells, output straight into the parent grid; each takes its
 * height off the height left. Each record is added to the stat set as it is appended.
 */
package kd.bos.print.core.model.widget.runner.grid.subGrid;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.bos.print.core.ctrl.kdf.util.style.LineStyle;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.StyleAttributes;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.execute.R1PrintEngine;
import kd.bos.print.core.model.widget.PrintAtPage;
import kd.bos.print.core.model.widget.StyleAccess;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridColumn;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.ACellValue;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueField;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueStat;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueText;
import kd.bos.print.core.model.widget.runner.TextRunner;
import kd.bos.print.core.model.widget.runner.grid.AbstractDataGridRunner;

/**
 * 向右展开的子表格(联动分表)：子表格的列接在父表格各输出行的右边。
 * <p>
 * A parent title or stat row gets the sub grid's row of the same type. A parent detail row gets
 * the sub grid's detail row filled with the next sub record; each further record of that parent
 * record gets a row of its own below, with the parent columns left blank and joined to the parent
 * row. When the parent row still has content for the next page, the remaining records follow
 * its tail there (the record index is reset only for a fresh parent row).
 */
public class HSubGridRunner extends AbstractDataGridRunner {

    private static final String SYSTEM_DS = "$DsKey=[System]";

    private static final String ROW_NUMBER = "=getRowNumber()";

    /**
     * 下一条要输出的子表格记录
     */
    private int dataIndex;

    @Override
    public void execute(IWidgetExecuteHelper helper) {
        super.execute(helper);
    }

    /**
     * 父表格的新一行：子表格数据从第一条开始
     */
    public void resetDataIndex(CollectionField data) {
        dataIndex = 0;
    }

    /**
     * 把子表格的列接到父表格的输出行上；data 为父表格当前记录的子表格数据，标题行、统计行为null。
     */
    public void executeSubGrid(PWDataGrid parentGrid, AbstractPWGridRow parentOutputRow, CollectionField data) {
        PWDataGrid subGrid = getOutputWidget();
        // Called on every row; only the first call changes the columns.
        expandOutputColumns(parentGrid, subGrid);
        int rowType = parentOutputRow.getRowType();
        AbstractPWDataGridRow subRow = findRow(subGrid, rowType);
        // A detail parent row gets nothing appended when the sub grid has no detail row.
        if (subRow == null) {
            return;
        }
        if (rowType != PWDetailRow.ROW_TYPE || data == null) {
            // Title and stat rows are computed without a record; a detail row with no data gets
            // blank cells.
            appendCells(parentOutputRow, subRow, null, rowType == PWDetailRow.ROW_TYPE);
            return;
        }
        List<DataRowSet> records = data.getValue();
        // Once the records run out, later detail rows still get blank cells, so every row has the
        // full width.
        if (records == null || dataIndex >= records.size()) {
            appendCells(parentOutputRow, subRow, null, true);
            return;
        }
        // The first record goes on the parent row itself. With three records, record 0 goes here,
        // records 1 and 2 go on two extra rows, and dataIndex ends at 3.
        appendCells(parentOutputRow, subRow, records.get(dataIndex++), true);
        AbstractPWGridRow previous = parentOutputRow;
        int parentCellCount = parentGrid.getColumnCount();
        // 父行还有内容要到下一页输出时，其余记录跟着父行的剩余部分输出
        while (dataIndex < records.size() && !parentOutputRow.isRemainContent()) {
            // Paging runs before each extra row, so a long record list can start a new page.
            beforeExecuteRow(parentGrid);
            AbstractPWGridRow extraRow = parentOutputRow.copy();
            extraRow.setHeight(subRow.getHeight());
            extraRow.setRemainContent(false);
            extraRow.setSubRow(false);
            extraRow.setBlankRow(false);
            // The extra row joins the row above only while that row is on the current page; the
            // first row of a new page keeps its top border.
            boolean samePage = parentGrid.getOutputRows().contains(previous);
            for (int c = 0; c < parentCellCount; c++) {
                extraRow.addCell(blankParentCell(parentOutputRow.getCell(c), previous.getCell(c), extraRow.getHeight(),
                        samePage));
            }
            appendCells(extraRow, subRow, records.get(dataIndex++), true);
            parentGrid.outputRow((AbstractPWDataGridRow) extraRow);
            // Each extra row is output outside the parent's own row loop, so its height is taken
            // off the height left here.
            parentGrid.getContext().setMaxHeightToAdjust(
                    parentGrid.getContext().getMaxHeightToAdjust() - extraRow.getHeight());
            previous = extraRow;
        }
    }

    /**
     * 父表格的输出列为父表格的列加上子表格的列
     */
    private void expandOutputColumns(PWDataGrid parentGrid, PWDataGrid subGrid) {
        List<AbstractPWGridColumn> outputColumns = parentGrid.getOutputColumns();
        // The columns are already widened when there are as many as both grids' columns together.
        if (outputColumns.size() >= parentGrid.getColumnCount() + subGrid.getColumnCount()) {
            return;
        }
        List<AbstractPWGridColumn> columns = new ArrayList<>();
        for (int i = 0; i < parentGrid.getColumnCount(); i++) {
            columns.add(parentGrid.getColumn(i).copy());
        }
        for (int i = 0; i < subGrid.getColumnCount(); i++) {
            columns.add(subGrid.getColumn(i).copy());
        }
        parentGrid.setOutputColumns(columns);
    }

    /**
     * 子表格中首个该类型的行；没有时取首行
     */
    private AbstractPWDataGridRow findRow(PWDataGrid subGrid, int rowType) {
        for (int i = 0; i < subGrid.getRowsCount(); i++) {
            if (subGrid.getRow(i).getRowType() == rowType) {
                return subGrid.getRow(i);
            }
        }
        // Title and stat rows fall back to the first row; detail rows have no fallback.
        return subGrid.getRowsCount() > 0 && rowType != PWDetailRow.ROW_TYPE ? subGrid.getRow(0) : null;
    }

    /**
     * 按子表格的设计行生成各列的输出单元格，接到目标行的右边。明细行没有记录时输出空白单元格。
     */
    private void appendCells(AbstractPWGridRow targetRow, AbstractPWDataGridRow subRow, DataRowSet record,
            boolean detail) {
        PWDataGrid subGrid = getOutputWidget();
        // Only records are counted; blank detail cells and title or stat rows add nothing.
        if (record != null && statSet != null && statSet.hasStatField()) {
            statSet.doStats(record);
        }
        String subds = subGrid.getDatasource();
        for (int c = 0; c < subGrid.getColumnCount(); c++) {
            AbstractPWGridCell designCell = subRow.getCell(c);
            if (designCell == null) {
                targetRow.addCell(null);
                continue;
            }
            AbstractPWGridCell cell = designCell.copy();
            cell.getChildren().clear();
            String text = "";
            // A detail row without a record keeps empty text; title and stat rows are always
            // computed.
            if (!detail || record != null) {
                Field value = cellValue(cell, record, subds);
                if (value != null) {
                    cell.setOriOutPutText(value.toString());
                    TextRunner runner = (TextRunner) cell.getRunner();
                    // The raw value is kept as the original text, and the output text is the value
                    // formatted by the cell's runner.
                    text = runner.formatOutputValue(value).toString();
                }
            }
            cell.setOutputText(text);
            cell.setSubCell(true);
            cell.setRowIndex(subRow.getRowIndex());
            // Width comes from the sub grid column, height from the row the cell is appended to.
            cell.setRectangle(new Rectangle(subGrid.getColumn(c).getWidth(), targetRow.getHeight()));
            targetRow.addCell(cell);
        }
    }

    private Field cellValue(AbstractPWGridCell cell, DataRowSet record, String subds) {
        ACellValue cellValue = cell.getCellValue();
        String ds = cell.getDatasource();
        // With no data source, only a text cell has a value; any other cell gives null and stays
        // empty.
        if (StringUtils.isBlank(ds)) {
            return cellValue instanceof CellValueText ? new TextField(((CellValueText) cellValue).getValue()) : null;
        }
        if (StringUtil.equals(ds, SYSTEM_DS)) {
            // For a grid printed on every page, system cells stay blank.
            if (getOutputWidget().getPrintAtPage() == PrintAtPage.All) {
                return null;
            }
            if (StringUtil.equals(cell.getBindField(), ROW_NUMBER)) {
                // dataIndex is already increased when appendCells runs, so the first record shows
                // 1; a row without a record also shows 1.
                return new TextField(String.valueOf(record == null ? 1 : dataIndex));
            }
            // Other system cells run their bound formula; a null result gives empty text.
            Object result = R1PrintEngine.runFormula(helper, cell, cell.getBindField());
            return new TextField(result == null ? "" : result.toString());
        }
        if (cellValue instanceof CellValueStat) {
            return getStatVal(ds, (CellValueStat) cellValue);
        }
        if (cellValue instanceof CellValueField) {
            String field = ((CellValueField) cellValue).getField();
            // Record fields are read only for the sub grid's own data source; other sources go
            // through the data helper, and null becomes NullField.
            if (record != null && StringUtils.equals(ds, subds)) {
                return record.getField(field);
            }
            Field value = helper.getDataHelper().getFieldValue(ds, field);
            return value == null ? NullField.get() : value;
        }
        return null;
    }

    /**
     * 续行中父表格列的空白单元格：与上方单元格连成一格(去掉两者之间的边线)
     */
    private AbstractPWGridCell blankParentCell(AbstractPWGridCell parentCell, AbstractPWGridCell aboveCell, int height,
            boolean joinAbove) {
        if (parentCell == null) {
            return null;
        }
        AbstractPWGridCell cell = parentCell.copy();
        cell.getChildren().clear();
        cell.setOutputText("");
        cell.setMergeType(null);
        cell.setMergeBlock(null);
        // Width is kept from the parent cell, or 0 when it has none; height is the extra row's.
        cell.setRectangle(new Rectangle(parentCell.getRectangle() == null ? 0 : parentCell.getRectangle().width,
                height));
        // The blank cell loses its top border and the cell above, on the previous row, loses its
        // bottom border, so the two print as one cell.
        if (joinAbove) {
            cell.setStyle(withoutBorder(StyleAccess.getStyle(cell), Styles.Position.TOP));
            if (aboveCell != null) {
                aboveCell.setStyle(withoutBorder(StyleAccess.getStyle(aboveCell), Styles.Position.BOTTOM));
            }
        }
        return cell;
    }

    private static Style withoutBorder(Style style, Styles.Position position) {
        // Only the given side is set to LineStyle.NULL_LINE; a Style is then obtained from the
        // changed attributes.
        StyleAttributes sa = style.getNewAttribute();
        sa.setBorderLineStyle(position, LineStyle.NULL_LINE);
        return Styles.getStyle(sa);
    }
}
