/*
 * Lays out a print data grid on a canvas. First, for each merge-detail column, mergeCell folds
 * runs of consecutive detail rows whose text matches (ignoring case) into the run's first cell: it
 * grows that cell, hides the others and adds up the linked sum columns. Then each visible cell in
 * a printable column gets its style resolved by dealStyle. It is exported through a string or
 * container painter and placed at the running total of printable column widths and row heights.
 */
package com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.impl;

import com.dornemex.bos.ctrl.common.variant.Variant;
import com.dornemex.bos.ctrl.print.ui.component.Canvas;
import com.dornemex.bos.ctrl.print.util.KDPrinterUtils;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.AR1PNode_W2V;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.view.R1PLabelCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.AbstractPrintWidgetText;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.IPrintWidget;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.AbstractPWDataGridRow;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDataGrid;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDataGridCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDataGridColumn;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWDetailRow;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.datagrid.PWGroupRow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.util.StringUtils;

public class R1PDataGrid_W2V extends AR1PNode_W2V
{
  /**
   * The Canvas made here is the view that exportSpecial later receives and casts back.
   */
  protected com.dornemex.bos.ctrl.print.ui.component.IPainter createViewt(IPrintWidget node)
  {
    return new Canvas();
  }

  protected void exportSpecial(IPrintWidget widget, com.dornemex.bos.ctrl.print.ui.component.IPainter view)
  {
    // Both exporters are reused for every cell by swapping their node with setNode; of the two,
    // only the container exporter is given the grid's exporter.
    StringNode_W2V cellStringW2V = new StringNode_W2V();
    ContainerNode_W2V cellContainerW2V = new ContainerNode_W2V();
    cellContainerW2V.setExporter(getExporter());

    PWDataGrid dataGrid = (PWDataGrid)widget;

    // Vertical gap, in the same units as row heights, inserted once before the first row flagged
    // sinkToBottom; it is -1 when the property is absent.
    int sinkOffset = dataGrid.getExtProps().getInt("sinkToBottom", -1);

    AbstractPWDataGridRow firstDetailRow = null;

    int startRowIdx = 0;

    // Finds the first detail row; merging for every merge column starts there and scans from the
    // row after it. With no detail row, firstDetailRow stays null and mergeCell returns at once.
    for (int rowIdx = 0; rowIdx < dataGrid.getOutputRows().size(); rowIdx++) {
      AbstractPWDataGridRow row = (AbstractPWDataGridRow)dataGrid.getOutputRows().get(rowIdx);
      if ((row instanceof PWDetailRow)) {
        firstDetailRow = row;
        startRowIdx = rowIdx + 1;
        break;
      }
    }

    List outputCols = dataGrid.getOutputColumns();

    for (int colIdx = 0; colIdx < outputCols.size(); colIdx++) {
      PWDataGridColumn col = (PWDataGridColumn)outputCols.get(colIdx);

      if (col.isMergeDetailCol()) {
        List<Integer> sumIdxList = new ArrayList();

        // Collects the indexes of the other columns listed as sum keys, matched by id, so the
        // merge column itself is excluded even if it is listed.
        if ((col.getSumColKeys() != null) && (!col.getSumColKeys().isEmpty())) {
          for (int idx = 0; idx < outputCols.size(); idx++) {
            PWDataGridColumn matchCol = (PWDataGridColumn)outputCols.get(idx);
            if ((!col.getId().equalsIgnoreCase(matchCol.getId())) && (col.getSumColKeys().contains(matchCol.getId()))) {
              sumIdxList.add(Integer.valueOf(idx));
            }
          }
        }

        mergeCell(firstDetailRow, dataGrid.getOutputRows(), startRowIdx, colIdx, sumIdxList);
      }
    }

    Canvas canvas = (Canvas)view;

    int addedX = 0;
    int addedY = 0;

    int rowCount = dataGrid.getOutputRows().size();

    for (int rowIdx = 0; rowIdx < rowCount; rowIdx++) {
      AbstractPWDataGridRow row = (AbstractPWDataGridRow)dataGrid.getOutputRows().get(rowIdx);
      // Only the first flagged row gets the offset, because sinkOffset is reset to -1 afterward; a
      // zero or negative offset is never applied.
      if ((sinkOffset > 0) && (row.getExtProps().getBoolean("sinkToBottom", false))) {
        addedY += sinkOffset;
        sinkOffset = -1;
      }

      List cols = dataGrid.getOutputColumns();

      addedX = 0;
      int colCount = cols.size();
      for (int colIdx = 0; colIdx < colCount; colIdx++) {
        PWDataGridColumn col = (PWDataGridColumn)cols.get(colIdx);

        PWDataGridCell cell = row.getCell(colIdx);

        // Cells hidden by mergeCell are skipped here, so the enlarged first cell of a merge run is
        // drawn alone over the rows it spans.
        if ((cell != null) && (!cell.isHide()) && (col.isPrintable())) {
          dealStyle(dataGrid, row, col, cell, rowIdx, colIdx);

          com.dornemex.bos.ctrl.print.ui.component.IPainter cellView = null;

          if (cell.hasChildren()) {
            cellContainerW2V.setNode(cell);
            cellView = cellContainerW2V.exporting();
          } else {
            cellStringW2V.setNode(cell);
            cellView = cellStringW2V.exporting();
            // Currency column support stays on unless the cell's extended props set currencyColumn
            // to false.
            if ((cellView instanceof R1PLabelCell)) {
              boolean currencyColumnSupport = cell.getExtProps().getBoolean("currencyColumn", true);
              ((R1PLabelCell)cellView).setCurrencyColumnSupport(currencyColumnSupport);
            }
          }

          // Offsets are kept in the grid's own units and converted to print points only when a
          // cell is placed.
          cellView.setPainterLocation((float)KDPrinterUtils.lomToPrintPoint(addedX), (float)KDPrinterUtils.lomToPrintPoint(addedY));

          canvas.addPainter(cellView);
        }

        // The width of a printable column is added even when its cell is null or hidden, so later
        // cells keep their positions.
        if (col.isPrintable())
          addedX += col.getWidth();
      }
      // Every row's height is added, even when all of its cells were skipped.
      addedY += row.getHeight();
    }

    canvas.setPainterSize((float)KDPrinterUtils.lomToPrintPoint(addedX) + 1.0F, (float)KDPrinterUtils.lomToPrintPoint(addedY) + 1.0F);
  }

  // Merges following detail cells whose merge-column text equals the current one and sums the configured columns.
  private void mergeCell(AbstractPWDataGridRow currentRow, List<AbstractPWDataGridRow> outputRows, int startRowIdx, int mergeColIdx, List<Integer> sumIdxs)
  {
    // Recursion ends at a null or group row, so no run starts from a group row.
    if ((currentRow == null) || ((currentRow instanceof PWGroupRow))) return;

    String text = "";
    PWDataGridCell firstCell = currentRow.getCell(mergeColIdx);

    if (firstCell != null) {
      text = firstCell.getOutputText();
    }

    // When the merge text is blank, merging starts from the next row that is not a group row.
    if (StringUtils.isBlank(text)) {
      AbstractPWDataGridRow nextRow = null;
      while ((startRowIdx < outputRows.size()) && ((outputRows.get(startRowIdx) instanceof PWGroupRow))) {
        startRowIdx++;
      }
      if ((startRowIdx < outputRows.size()) && (outputRows.get(startRowIdx) != null)) {
        nextRow = outputRows.get(startRowIdx);
      }

      mergeCell(nextRow, outputRows, startRowIdx + 1, mergeColIdx, sumIdxs);
      return;
    }

    // Sum cells of the run's first row, keyed by column index; they collect the values and heights
    // of the rows merged below.
    Map<Integer, AbstractPrintWidgetText> sumOris = new HashMap();

    for (Integer sumIdx : sumIdxs) {
      PWDataGridCell sumCell = currentRow.getCell(sumIdx.intValue());

      if (sumCell != null) {
        sumOris.put(sumIdx, sumCell);
      }
    }

    // Once a group row has been seen, the next non-group row ends the run, so a run never crosses
    // a group row.
    boolean skipGroupRow = false;

    int breakIdx = 0;

    // Example: detail rows with texts A, a, B. The second row matches because case is ignored, so
    // the first cell's height becomes the sum of both and the second cell is hidden. B sets
    // breakIdx, and the next call starts a new run at B.
    for (int r = startRowIdx; r < outputRows.size(); r++) {
      AbstractPWDataGridRow row = outputRows.get(r);

      if ((row instanceof PWGroupRow)) {
        skipGroupRow = true;
      }
      else {
        if (skipGroupRow) {
          breakIdx = r;
          break;
        }

        if ((row instanceof PWDetailRow)) {
          PWDataGridCell cell = row.getCell(mergeColIdx);
          if (cell != null) {
            String currentText = cell.getOutputText();

            if (!text.equalsIgnoreCase(currentText)) {
              breakIdx = r;
              break;
            }

            // Only the height grows; the new rectangle keeps the first cell's width and is built
            // at x and y zero.
            int newHeight = firstCell.getRectangle().height + cell.getRectangle().height;
            java.awt.Rectangle rect = new java.awt.Rectangle(firstCell.getRectangle().width, newHeight);
            firstCell.setRectangle(rect);
            cell.setHide(true);

            for (Map.Entry<Integer, AbstractPrintWidgetText> entry : sumOris.entrySet()) {
              int sumColIdx = entry.getKey().intValue();
              AbstractPrintWidgetText sumCell = entry.getValue();
              String firstOri = sumCell.getOriValue();
              if (sumColIdx > -1) {
                PWDataGridCell rowSumCell = row.getCell(sumColIdx);
                String ori = rowSumCell.getOriValue();
                // A non-empty value is merged only if isDecimal accepts it, otherwise that sum
                // cell stays untouched and visible. An empty value is merged by height without
                // changing the total.
                if (StringUtils.isNotEmpty(ori))
                {
                  if (isDecimal(ori)) {
                    int newHeight2 = sumCell.getRectangle().height + rowSumCell.getRectangle().height;
                    java.awt.Rectangle rect2 = new java.awt.Rectangle(sumCell.getRectangle().width, newHeight2);
                    sumCell.setRectangle(rect2);
                    // Example: a first value of 1.50 plus 2.25 gives 3.75, which is stored as both
                    // the raw value and the Variant before reformatting. A blank first value
                    // counts as zero.
                    BigDecimal firstBd = new BigDecimal(0);
                    if (StringUtils.isNotEmpty(firstOri))
                      firstBd = new BigDecimal(firstOri);
                    BigDecimal bd = new BigDecimal(ori);
                    BigDecimal newVal = firstBd.add(bd);
                    Variant newVit = new Variant(newVal);
                    sumCell.setOriValue(newVal.toString());
                    sumCell.setValue(newVit);
                    sumCell.formatOutput();

                    rowSumCell.setHide(true);
                  }

                }
                else
                {
                  int newHeight2 = sumCell.getRectangle().height + rowSumCell.getRectangle().height;
                  java.awt.Rectangle rect2 = new java.awt.Rectangle(sumCell.getRectangle().width, newHeight2);
                  sumCell.setRectangle(rect2);
                  rowSumCell.setHide(true);
                }
              }
            }
          }
        }
      }
    }

    // A break always happens at index 1 or later, since the scan starts after the run's first row.
    // So 0 means the scan reached the end and recursion stops.
    if (breakIdx > 0) {
      AbstractPWDataGridRow nextRow = outputRows.get(breakIdx);
      mergeCell(nextRow, outputRows, breakIdx + 1, mergeColIdx, sumIdxs);
    }
  }

  /**
   * Accepts only text with a decimal point, such as 12.5, .5 or 12.; values like 12 or -1.5 do not
   * match, so mergeCell neither sums nor hides them.
   */
  private static boolean isDecimal(String value) {
    String regex = "^\\d*\\.\\d+|\\d+\\.\\d*$";
    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(value);
    return matcher.matches();
  }

  /**
   * Picks border tags from the cell's position, then merges the row, column and grid styles into
   * the cell's style in that order.
   */
  private static void dealStyle(PWDataGrid dataGrid, AbstractPWDataGridRow currentRow, PWDataGridColumn currentCol, PWDataGridCell currentCell, int rowIdx, int colIdx)
  {
    // The cell is last in its row when no later column holds a cell in a printable column.
    boolean isLastAtRow = true;
    int colCount = dataGrid.getOutputColumns().size();
    for (int j = colIdx + 1; j < colCount; j++) {
      if ((currentRow.getCell(j) != null) && (dataGrid.getOutputColumn(j).isPrintable())) {
        isLastAtRow = false;
        break;
      }
    }

    int rowBorderTag;
    if (colIdx == 0)
      rowBorderTag = isLastAtRow ? 4369 : 4881;
    else {
      rowBorderTag = isLastAtRow ? 12561 : 13073;
    }
    // The cell is last in its column when no later row has a cell at this index; printability and
    // hiding are not checked here.
    boolean isLastAtCol = true;
    int rowCount = dataGrid.getOutputRows().size();
    for (int j = rowIdx + 1; j < rowCount; j++) {
      if (dataGrid.getOutputRow(j).getCell(colIdx) != null) {
        isLastAtCol = false;
        break;
      }
    }

    int colBorderTag;
    if (rowIdx == 0)
      colBorderTag = isLastAtCol ? 4369 : 4371;
    else {
      colBorderTag = isLastAtCol ? 4401 : 4403;
    }
    StyleAccess styleAccess = currentCell.getStyleAccess();
    styleAccess.merge(currentRow.getStyleAccess(), rowBorderTag);
    styleAccess.merge(currentCol.getStyleAccess(), colBorderTag);
    // The grid style is merged with the row and column tags combined.
    styleAccess.merge(dataGrid.getStyleAccess(), colBorderTag | rowBorderTag);
  }
}
