/*
 * Groups the rows of a print data grid by a merge field, so that rows sharing a value print as one
 * block with their summary columns totalled or joined. At the data level, packageMergeData (and
 * the getMergeFieldSort and getDataRowSetEveryGroup pair) collects entry rows into groups. Within
 * each group it adds numeric summary fields into the first row, joins text summary fields with
 * commas, and clears those fields in the other rows. At the output level, cacheOutput calls
 * handMergeSummary, which finds the detail row matching group; mergeCell then stretches that row's
 * merge and summary cells over the later rows with the same value. lastMergeValue and
 * lastOutPutMergeValue carry over from one mergeCell call to the next, so a label already shown by
 * the previous call is hidden.
 */
package kd.bos.print.core.model.widget.runner.grid;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.core.ctrl.kdf.util.style.LineStyle;
import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.StyleAttributes;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.PdIterator;
import kd.bos.print.core.data.field.CollectionField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.NumberField;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.StyleAccess;
import kd.bos.print.core.model.widget.grid.datagrid.AbstractPWDataGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGridCell;
import kd.bos.print.core.model.widget.grid.datagrid.PWDetailRow;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueField;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueText;
import kd.bos.print.core.model.widget.runner.util.AdjustHeightUtil;

public class AbstractMergeSummaryRunner extends AbstractDataGridRunner {
    private static Log log = LogFactory.getLog(AbstractMergeSummaryRunner.class);
    /**
     * Merge value of the group being output. handMergeSummary compares it with each detail row's
     * original merge text, by numeric value when the cell format is Number; while it is null no
     * row matches and nothing is merged.
     */
    protected Object group;
    // 是否需要处理合并汇总逻辑
    protected boolean isNeedhandMergeSummar = true;
    /**
     * Original merge text of the anchor in the previous mergeCell call, kept across calls so that
     * a group continuing from the previous output hides its repeated label.
     */
    private String lastMergeValue;
    /**
     * Displayed merge text of that previous anchor; comparing it with the current displayed text
     * tells whether the label was already printed.
     */
    private String lastOutPutMergeValue;

    /**
     * Set by cacheOutput just before merging and cleared at the end of mergeCell, so the overflow
     * fitting of summary text runs only for merges started from cacheOutput.
     */
    private boolean isCacheOutput = false;
    @Override
    public void cacheOutput(AbstractPrintWidget outputWidget) {
        // Merging edits the grid's cells in place before the superclass call, so the superclass
        // receives the grid already merged.
        if (outputWidget instanceof PWDataGrid && isNeedhandMergeSummar) {
            isCacheOutput = true;
            // 有合并汇总的时候,这里合并数据
            handMergeSummary((PWDataGrid) outputWidget, group);
        }
        super.cacheOutput(outputWidget);
    }
    /**
     * Anchors on the first detail row whose merge cell matches group. startRowIdx is the row after
     * the anchor, so the anchor is never compared with itself.
     */
    protected void handMergeSummary(PWDataGrid dataGrid,Object group){
        PWDetailRow firstMergeDetailRow = null;
        int startRowIdx = 0;
        for(int r = 0; r < dataGrid.getOutputRows().size(); r++){
            AbstractPWDataGridRow fr = dataGrid.getOutputRows().get(r);
            if(fr instanceof PWDetailRow){
                // Null when no cell of the row is bound to its merge field; such rows are skipped.
                Integer index = getMergeIndex(((PWDetailRow)fr).getMergeByField(),fr);
                if(index != null){
                    PWDataGridCell mergeCell = fr.getCell(index);
                    if(group != null){
                        // 数字格式时按金额值对比
                        String oriOutPutText = mergeCell.getOriOutPutText();
                        BigDecimal oriBigDecimal = null;
                        boolean isNumber = true;
                        String textFormat = mergeCell.getTextFormat();
                        // Parsing is tried only for a numeric group. A failure, which includes
                        // blank text since an empty string does not parse, is logged and marks the
                        // text as non-numeric.
                        if ("Number".equals(textFormat) && (group instanceof BigDecimal || group instanceof Integer) && oriOutPutText != null) {
                            try{
                                oriBigDecimal = new BigDecimal(oriOutPutText);
                            }catch (Exception e){
                                log.error("handMergeSummary error, oriOutputText={}, {}", oriOutPutText, e);
                                isNumber = false;
                            }
                        }
                        // The numeric match is by value, so group 1.50 matches text "1.5", and
                        // blank text matches only a zero group. A BigDecimal group whose non-blank
                        // text did not parse matches nothing, because this branch is still taken
                        // and no string comparison follows.
                        if ("Number".equals(textFormat) && (group instanceof BigDecimal || (group instanceof  Integer && isNumber))) {
                            String OriOutPutText = mergeCell.getOriOutPutText();
                            // 金额都生成新的对比金额过后再对比
                            if (StringUtils.isNotBlank(OriOutPutText) && oriBigDecimal != null && new BigDecimal(group.toString()).compareTo(oriBigDecimal) == 0) {
                                firstMergeDetailRow = ((PWDetailRow)fr);
                                startRowIdx = r+1;
                                break;
                            } else if (StringUtils.isBlank(OriOutPutText) && new BigDecimal(group.toString()).compareTo(BigDecimal.ZERO) == 0) {
                                firstMergeDetailRow = ((PWDetailRow)fr);
                                startRowIdx = r+1;
                                break;
                            }
                        } else if(group.toString().equals(mergeCell.getOriOutPutText())){
                            firstMergeDetailRow = ((PWDetailRow)fr);
                            startRowIdx = r+1;
                            break;
                        }
                    }
                }
            }
        }
        // With no matching row nothing is merged, and lastMergeValue keeps the previous call's
        // value.
        if(firstMergeDetailRow!=null){
            Set<Integer> sumIdxList = getSumIndex(firstMergeDetailRow.getMergeSummaryField(),firstMergeDetailRow);
            mergeCell(firstMergeDetailRow,dataGrid,startRowIdx,
                    getMergeIndex(firstMergeDetailRow.getMergeByField(),firstMergeDetailRow),sumIdxList);
        }
    }
    /**
     * Stretches the anchor's merge and summary cells down over each later detail row whose
     * original merge text equals the anchor's, blanking the absorbed cells. Rows with other values
     * are skipped, not treated as the end of the group.
     */
    private void mergeCell(AbstractPWDataGridRow detailRows,PWDataGrid dataGrid,int startRowIdx,int mergeColIdx,Set<Integer> sumIdxs){
        List<AbstractPWDataGridRow> outputRows = dataGrid.getOutputRows();
        PWDataGridCell mergeFieldCell = detailRows.getCell(mergeColIdx);
        String mergeFieldOriOutPutText = mergeFieldCell.getOriOutPutText();
        String mergeFieldOutPutText = mergeFieldCell.getOutputText();
        boolean isMerge = false;
        for(int r=startRowIdx; r < outputRows.size(); r++){
            AbstractPWDataGridRow row = outputRows.get(r);
            if(row instanceof PWDetailRow){
                PWDataGridCell nextMergeFieldCell = row.getCell(mergeColIdx);
                String nextMergeFieldOriOutPutText = nextMergeFieldCell.getOriOutPutText();
                // The scan stops, setting isMerge, at a row whose merge cell already shows blank
                // text while the anchor's text is non-blank. If the anchor's text is "" too, the
                // scan goes on.
                if(!mergeFieldOriOutPutText.equals(nextMergeFieldCell.getOutputText()) && StringUtils.isBlank(nextMergeFieldCell.getOutputText())) {
                    isMerge = true;
                    break;
                }
                // The case is compared too, so "abc" and "ABC" stay in separate cells.
                if(mergeFieldOriOutPutText.equals(nextMergeFieldOriOutPutText)) {
                    Style style = nextMergeFieldCell.getStyle();
                    StyleAttributes sa = style.getNewAttribute();
                    // A non-blank label grows by the absorbed cell's height and the absorbed cell
                    // loses all borders. Blank labels are not stretched; only the top border
                    // between them is dropped.
                    if(StringUtils.isNotBlank(mergeFieldOriOutPutText)){
                        Rectangle rect = new Rectangle(mergeFieldCell.getRectangle().width,mergeFieldCell.getRectangle().height + nextMergeFieldCell.getRectangle().height);
                        mergeFieldCell.setRectangle(rect);
                        sa.setBorderLineStyle(Styles.Position.TOP, LineStyle.NULL_LINE);
                        sa.setBorderLineStyle(Styles.Position.LEFT, LineStyle.NULL_LINE);
                        sa.setBorderLineStyle(Styles.Position.BOTTOM, LineStyle.NULL_LINE);
                        sa.setBorderLineStyle(Styles.Position.RIGHT, LineStyle.NULL_LINE);
                    } else {
                        sa.setBorderLineStyle(Styles.Position.TOP, LineStyle.NULL_LINE);
                    }
                    nextMergeFieldCell.setOutputText("");
                    nextMergeFieldCell.setStyle(Styles.getStyle(sa));
                    // The absorbed value equals the previous call's value and that label was
                    // already printed, so the anchor's label is hidden as well.
                    if(nextMergeFieldOriOutPutText.equals(lastMergeValue) && (mergeFieldOutPutText.equals(lastOutPutMergeValue)
                            || (lastMergeValue != null && lastMergeValue.equals(lastOutPutMergeValue)))) {
                        mergeFieldCell.setOutputText("");
                    }

                    // 当前行和下一行合并字段相同，当前行的非合并字段合并汇总字段 和下一行的非合并字段合并汇总字段一样
                    // 如果只有非合并字段不一样，只用下行的非合并字段填充当前行的非合并字段，并把下行的非合并文本去掉。
                    if(nextMergeFieldOriOutPutText.equals(lastMergeValue) && !mergeFieldOutPutText.equals(lastOutPutMergeValue)){
                        // Only when every cell outside the merge and summary columns is blank on
                        // the anchor are those cells filled. Their text comes from the row at
                        // startRowIdx, right after the anchor, not from the current row r.
                        boolean isBlankRow = true;
                        for (int j = 0; j < detailRows.getCellCount(); j++) {
                            PWDataGridCell nullCell = detailRows.getCell(j);
                            if (j != mergeColIdx && !sumIdxs.contains(j)) {
                                if (StringUtils.isNotBlank(nullCell.getOutputText())) {
                                    isBlankRow = false;
                                    break;
                                }
                            }
                        }
                        if (isBlankRow) {
                            for (int j = 0; j < detailRows.getCellCount(); j++) {
                                PWDataGridCell blankCell = detailRows.getCell(j);
                                if (j != mergeColIdx && !sumIdxs.contains(j)) {
                                    if (StringUtils.isBlank(blankCell.getOutputText())) {
                                        PWDataGridCell nextCell = outputRows.get(startRowIdx).getCell(j);
                                        blankCell.setRectangle(new Rectangle(blankCell.getRectangle().width,
                                                blankCell.getRectangle().height + nextCell.getRectangle().height));
                                        nextCell.setStyle(null);
                                        blankCell.setOutputText(nextCell.getOutputText());
                                        nextCell.setOutputText("");
                                    }
                                }
                            }
                        }
                    }
                    // Each summary cell grows by the absorbed row's height. Text cells that carry
                    // formula data append the absorbed text with a comma, so "x" then "y" gives
                    // "x,y"; other summary cells keep the anchor's text.
                    for(Integer sumColIdx : sumIdxs){
                        PWDataGridCell sumCell = detailRows.getCell(sumColIdx);
                        PWDataGridCell nextSumCell = row.getCell(sumColIdx);
                        String nextOutPutText = nextSumCell.getOutputText();
                        if(sumCell.getCellValue() instanceof CellValueText && sumCell.getFormulaData() != null && StringUtils.isNotBlank(nextOutPutText)){
                            String sumCellText = sumCell.getOutputText();
                            if (StringUtils.isNotBlank(sumCellText)) {
                                sumCell.setOutputText(sumCellText + "," + nextOutPutText);
                            } else {
                                sumCell.setOutputText(nextOutPutText);
                            }
                        }
                        sumCell.setRectangle(new Rectangle(sumCell.getRectangle().width,sumCell.getRectangle().height + nextSumCell.getRectangle().height));
                        nextSumCell.setOutputText("");
                        nextSumCell.setStyle(null);
                    }
                }
            }
        }

        // 合并显示
        if (!isMerge && lastMergeValue != null && lastMergeValue.equals(mergeFieldOriOutPutText)) {
            if (lastMergeValue.equals(mergeFieldOutPutText)
                    || (lastMergeValue.equals(mergeFieldOriOutPutText) && (mergeFieldOriOutPutText != null && !mergeFieldOriOutPutText.equals(mergeFieldOutPutText)))) {
                mergeFieldCell.setOutputText("");
            }
        }
        // Recorded whatever the outcome, so the hiding above can act on the next output.
        lastOutPutMergeValue = mergeFieldOutPutText;
        lastMergeValue = mergeFieldOriOutPutText;

        // Fits each summary cell's text into its possibly stretched rectangle, capped by the row's
        // maximum adjustable height. The part that does not fit is written back into the grid
        // iterator's current data row under the cell's bind field, replacing that field's value.
        if (isCacheOutput) {
            for(Integer sumColIdx : sumIdxs) {
                PWDataGridCell sumCell = detailRows.getCell(sumColIdx);
                int h = (int)sumCell.getRectangle().getHeight();
                int w = (int)sumCell.getRectangle().getWidth();
                AdjustHeightUtil.AdjustInfo adjustInfo = AdjustHeightUtil.getInstance()
                        .getAdjustInfo(sumCell.getOutputText(),
                                StyleAccess.getStyle(sumCell), w, h, detailRows.getMaxHeightToAdjust());
                String outputText = adjustInfo.getUsedText();
                sumCell.setOutputText(outputText);
                String remainText = adjustInfo.getRemainText();

                PdIterator gridIterator = dataGrid.getContext().getGridIterator();
                // If the iterator is absent or has no next row, or the cell has no bind field, the
                // remainder is not stored anywhere.
                if (gridIterator != null && gridIterator.hasNext()){
                    DataRowSet data = (DataRowSet)gridIterator.current();
                    String bindField = sumCell.getBindField();
                    if(StringUtils.isNotBlank(remainText) && StringUtils.isNotBlank(bindField)){
                        data.put(bindField, new TextField(remainText));
                    }
                }
            }
            // Cleared only after a merge, so a cacheOutput call that found no anchor leaves the
            // flag set.
            isCacheOutput = false;
        }
    }

    /**
     * 获取分组合并字段值的顺序，空值排在最后
     */
    protected LinkedHashSet<Object> getMergeFieldSort(String mergeByField, CollectionField entryField) {
        // Collects distinct merge values in first-seen order, non-blank ones first; a non-blank
        // display value replaces the raw value. Number fields with a hidden zero count as blank,
        // and number text that fails to parse counts as non-blank. Example: values 3, "", 1, 3
        // give {3, 1, ""}.
        LinkedHashSet<Object> mergeValues = new LinkedHashSet<>();
        LinkedHashSet<Object> blank = new LinkedHashSet<>(16);
        for (DataRowSet drs : entryField.getValue()) {
            Field field = drs.getField(mergeByField);
            Object value = field.getValue();
            Object displayVal = field.getDisplayVal();
            if (StringUtils.isNotBlank(displayVal)) {
                value = displayVal;
            }
            if (field instanceof NumberField){
                try {
                    if (!((NumberField) field).isShowZero() && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0){
                        blank.add(value);
                    }else{
                        mergeValues.add(value);
                    }

                }catch (NumberFormatException ex){
                    mergeValues.add(value);
                }
            }else{
                if (StringUtils.isNotBlank(value)){
                    mergeValues.add(value);
                }else {
                    blank.add(value);
                }

            }

        }
        // Blank values come last and remain separate entries, so "" and a hidden zero become
        // separate groups.
        mergeValues.addAll(blank);
        return mergeValues;
    }


    /**
     * 获取每组的数据，合并
     */
    protected Map<Object, List<DataRowSet>> getDataRowSetEveryGroup(String mergeByField, CollectionField entryField,
                                                      LinkedHashSet<Object> MergeFieldSort,List<String> mergeSummaryField) {
        // Each sorted value triggers a fresh pass over every row, so the cost is groups times
        // rows. The first matching row becomes the group's accumulator for the summary fields.
        Map<Object, List<DataRowSet>> map = new LinkedHashMap<>();
        //迭代获取分组好的数据
        for (Object o : MergeFieldSort) {
            List<DataRowSet> dataRowSetList = new ArrayList<>(10);
            DataRowSet firstDrs = null;
            for (DataRowSet drs : entryField.getValue()) {
                Field mergeField = drs.getField(mergeByField);
                Object v = mergeField.getValue();
                Object dv = mergeField.getDisplayVal();
                if (StringUtils.isNotBlank(dv)) {
                    v = dv;
                }
                // The comparison uses the same display-or-raw value as getMergeFieldSort, not a
                // blank-mapped key, so each sorted value finds the rows it was taken from.
                if (Objects.equals(v, o)) {
                    if(firstDrs != null){
                        for(String field : mergeSummaryField){
                            Field msField = firstDrs.getField(field);
                            // Numeric summary fields are added into the accumulator; a NullField
                            // in the later row adds nothing.
                            if(msField instanceof NumberField){
                                Field f = drs.getField(field);
                                if(!(f instanceof NullField)){
                                    ((NumberField) msField).add(f);
                                }
                            }else{
                                Field f = drs.getField(field);
                                Object value = f.getValue();
                                Object displayValue = f.getDisplayVal();
                                // Text summary fields join with commas, using the display value
                                // when present and the raw value otherwise, so "A", "B", "C" give
                                // "A,B,C". When the accumulator is still blank, the later row's
                                // field object is put into it as is.
                                if(StringUtils.isNotBlank(displayValue)){
                                    Object msDisPlayVal = msField.getDisplayVal();
                                    if(StringUtils.isNotBlank(msDisPlayVal)){
                                        msField.setDisplayVal(msDisPlayVal+","+displayValue);
                                    }else{
                                        firstDrs.put(field, f);
                                    }
                                }else if(StringUtils.isNotBlank(value)){
                                    Object msVal = msField.getValue();
                                    if(StringUtils.isNotBlank(msVal)){
                                        firstDrs.put(field, new TextField(msVal+","+value));
                                    }else{
                                        firstDrs.put(field, f);
                                    }
                                }
                            }
                            // Clearing the later row's field leaves the summary only on the
                            // group's first row.
                            drs.put(field, NullField.get());
                        }
                    }else{
                        firstDrs = drs;
                    }
                    // Every matching row, the accumulator included, stays in the group's list.
                    dataRowSetList.add(drs);
                }
            }
            map.put(o, dataRowSetList);
        }
        return map;
    }

    /**
     * Columns to stretch and fold are cells bound to a listed summary field or flagged
     * merge-summary, but never the cell bound to the merge field. A HashSet imposes no visiting
     * order.
     */
    private Set<Integer> getSumIndex(List<String> mergeSummaryField,AbstractPWDataGridRow printRow){
        Set<Integer> sumIdxList = new HashSet<>();
        String mergeByField = ((PWDetailRow)printRow).getMergeByField();
        for (int i = 0; i < printRow.getCellCount(); i++) {
            PWDataGridCell cell = printRow.getCell(i);
            if(mergeSummaryField!=null && mergeSummaryField.contains(cell.getBindField()) && !mergeByField.equals(cell.getBindField())){
                sumIdxList.add(i);
            }
            if(cell.isMergeSummary()&& !mergeByField.equals(cell.getBindField())){
                sumIdxList.add(i);
            }
        }
        return sumIdxList;
    }

    /**
     * Returns the index of the last cell bound to mergeField, or null when mergeField is null or
     * no cell is bound to it.
     */
    private Integer getMergeIndex(String mergeField,AbstractPWDataGridRow printRow){
        Integer mergeIndex = null;
        for(int i=0;i<printRow.getCellCount();i++){
            PWDataGridCell cell = printRow.getCell(i);
            if(mergeField != null && mergeField.equals(cell.getBindField())){
                mergeIndex = i;
            }
        }
        return mergeIndex;
    }
    /**
     * Turns unbound formula cells into bound synthetic fields, then groups the entry rows by merge
     * key in first-seen order and folds summary fields into each group's first row. The blank
     * group is moved to the end.
     */
    protected Map<Object, List<DataRowSet>> packageMergeData(CollectionField collectionField, PWDetailRow detailRow) {
        PWDataGrid outputWidget = this.getOutputWidget();
        // 聚合字段集合
        List<String> mergeSummaryField = detailRow.getMergeSummaryField();
        // A missing list becomes empty, so formula cells flagged as summaries can still be added
        // below.
        if (mergeSummaryField == null) {
            mergeSummaryField = new ArrayList<>();
        }
        // 合并字段
        String mergeByField = detailRow.getMergeByField();
        // 明细行单元格的个数
        int cellCount = detailRow.getCellCount();
        String gridds = outputWidget.getDatasource();
        List<DataRowSet> rowSetList = collectionField.getValue();
        for (int i=0; i < cellCount; i++) {
            PWDataGridCell cell = detailRow.getCell(i);
            List<Object> formulaData = cell.getFormulaData();
            // 单元格不需要明细数据，是公式数据的时候，根据公式算出值，放到数据集合中
            // 1.new出一个假字段，放到每行数据中
            // 2.cell里面存了formula，而且并没有绑定数据源
            if (!StringUtils.isNotBlank(cell.getDatasource()) && !CollectionUtils.isEmpty(formulaData)) {
                // The key depends only on the column index, so column 4 gives "CELL@Formula-4".
                // Each data row stores its own computed value under it.
                String bindField = "CELL@Formula-" + i;
                for(DataRowSet dataRowSet : rowSetList){
                    String value = getFormulaValue(formulaData, outputWidget, cell,this.getWidgetHelper()
                            ,(ds,field)->{
                                // The formula reads fields through this resolver. The grid's own
                                // datasource reads from this row. Another datasource with no field
                                // reads the row field named by its last dot-separated segment, so
                                // "a.b.c" reads "c". Any other case asks the data helper.
                                if(StringUtils.equals(gridds, ds)){
                                    return dataRowSet.getField(field.getField());
                                }else if(!StringUtils.equals(gridds, ds) && field == null){
                                    String[] keys = ds.split("\\.");
                                    String valueKey = "";
                                    if(keys.length > 0){
                                        valueKey = keys[keys.length-1];
                                    }
                                    return dataRowSet.getField(valueKey);
                                }else{
                                    return helper.getDataHelper().getFieldValue(ds, field.getField());
                                }
                            });
                    dataRowSet.put(bindField, new TextField(value));
                }
                // The cell now reads the synthetic field from the grid's datasource, so the
                // formula is not evaluated again and isAllCellMerge sees the cell as bound.
                cell.setFormulaData(Collections.EMPTY_LIST);
                cell.setDatasource(gridds);
                cell.setBindField(bindField);
                CellValueField cellField = new CellValueField(bindField);
                cell.setCellValue(cellField);
                // 单元格是合并汇总的，把这个字段加到聚合字段中
                if (cell.isMergeSummary()) {
                    mergeSummaryField.add(bindField);
                }
            }
        }
        // 分组
        Map<Object, List<DataRowSet>> mergeDataMap = new LinkedHashMap<>(16);
        // Groups keep the order in which their first row appears. Summary fields fold into that
        // first row by the same rules as getDataRowSetEveryGroup.
        for (DataRowSet row : rowSetList) {
            // 此分组数据的字段
            Field mgByField = row.getField(mergeByField);
            // Unlike getMergeFieldSort, blank text and hidden zeros are keyed by NullField.get()
            // rather than by their own value.
            Object mergeKey = this.getMergeKey(mgByField);
            List<DataRowSet> groupList = mergeDataMap.get(mergeKey);
            // 如果一组数据都没有的情况，直接把这行数据放进去
            if (groupList == null) {
                groupList = new ArrayList<>();
                groupList.add(row);
                mergeDataMap.put(mergeKey, groupList);
            } else {
                // 把聚合字段汇总到此组的第一行
                groupList.add(row);
                DataRowSet firstRow = groupList.get(0);
                for (String field : mergeSummaryField) {
                    Field firstRowField = firstRow.getField(field);
                    if (firstRowField instanceof NumberField) {
                        Field f = row.getField(field);
                        if (!(f instanceof NullField)) {
                            ((NumberField) firstRowField).add(f);
                        }
                    } else {
                        Field f = row.getField(field);
                        Object value = f.getValue();
                        Object displayValue = f.getDisplayVal();
                        if (StringUtils.isNotBlank(displayValue)) {
                            Object msDisPlayVal = firstRowField.getDisplayVal();
                            if (StringUtils.isNotBlank(msDisPlayVal)) {
                                firstRowField.setDisplayVal(msDisPlayVal + "," + displayValue);
                            } else {
                                firstRow.put(field, f);
                            }
                        } else if (StringUtils.isNotBlank(value)) {
                            Object msVal = firstRowField.getValue();
                            if (StringUtils.isNotBlank(msVal)) {
                                firstRow.put(field, new TextField(msVal + "," + value));
                            } else {
                                firstRow.put(field, f);
                            }
                        }
                    }
                    row.put(field, NullField.get());
                }
            }
        }
        // 空值分组移到最后
        Object blankKey = this.getMergeKey(NullField.get());
        List<DataRowSet> blankGroup = mergeDataMap.remove(blankKey);
        if (!CollectionUtils.isEmpty(blankGroup)) {
            mergeDataMap.put(blankKey, blankGroup);
        }
        // 合并表格 查看是不是都是需要合并的，如果是，把每组除了第一行，都删除。
        if (this.isAllCellMerge(detailRow)){
            mergeDataMap.forEach((key,item)->{
                int index=0;
                for (Iterator<DataRowSet> iterator = item.iterator(); iterator.hasNext();) {
                    iterator.next();
                    if (index != 0) {
                        iterator.remove();
                    }
                    index++;
                }
            });
        }
        return mergeDataMap;
    }

    /**
     * 取得分组时的key，值或者空字段
     */
    private Object getMergeKey(Field field) {
        // Example: a NumberField that hides zero, holding 0.00, gives NullField.get(), while
        // display text "1,000.00" fails parsing and is returned unchanged.
        Object value = field.getValue();
        Object displayVal = field.getDisplayVal();
        if (StringUtils.isNotBlank(displayVal)) {
            value = displayVal;
        }
        if (field instanceof NumberField){
            try {
                if (!((NumberField) field).isShowZero() && BigDecimal.ZERO.compareTo(new BigDecimal(value.toString())) == 0){
                    return NullField.get();
                }else{
                    return value;
                }

            }catch (NumberFormatException ex){
                return value;
            }
        }else{
            if (StringUtils.isNotBlank(value)){
                return value;
            }else {
                return NullField.get();
            }

        }
    }


    /**
     * 判断单元格是不是都要合并的
     */
    private boolean isAllCellMerge(PWDetailRow detailRow) {
        // 合并行的合并字段
        String mergeByField = detailRow.getMergeByField();
        List<String> mergeSummaryField = detailRow.getMergeSummaryField();
        // A missing summary list counts as empty.
        mergeSummaryField = mergeSummaryField == null ? Collections.EMPTY_LIST : mergeSummaryField;
        // 明细行单元格的个数
        int cellCount = detailRow.getCellCount();
        // True when each cell is flagged merge-summary, or has a datasource and is bound to the
        // merge field or a summary field. Any other cell makes it false, and a row with no cells
        // gives true.
        boolean flag = true;
        for (int i=0; i < cellCount; i++) {
            PWDataGridCell cell = detailRow.getCell(i);
            String datasource = cell.getDatasource();
            String bindField = cell.getBindField();
            if (cell.isMergeSummary()) {
                continue;
            }else if (StringUtils.isNotBlank(datasource)) {
                if (StringUtils.equals(bindField, mergeByField) || mergeSummaryField.contains(bindField)) {
                    continue;
                }
            }
            flag = false;
            break;
        }
        return flag;
    }

}
