/*
 * Keeps running sums for the fields that a grid's stat cells bind. For each field there are three
 * sums: the total, the page sum and the group sum. doStats adds the same value to all three.
 * clearPageStat and clearGroupStat reset the page and group sums for the caller; nothing here
 * clears the total. Reads go through copy() and give NullField for a field that has nothing added
 * yet.
 */
package kd.bos.print.core.model.widget.runner.grid;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.field.DecimalField;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.NullField;
import kd.bos.print.core.data.field.NumberField;
import kd.bos.print.core.model.designer.grid.GridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridCell;
import kd.bos.print.core.model.widget.grid.AbstractPWGridRow;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.CellValueStat;
import kd.bos.print.core.model.widget.runner.TextRunner;

/**
 * 数据表格的统计：统计单元格所统计的字段按明细数据累加，分合计、本页小计、分组合计三份。
 * <p>
 * A statistic is looked up by the key "field_statType", as the cells bind it. The group sum
 * (type 18) reads the group accumulator; every other type reads the total, or, for the page
 * subtotal, the page accumulator. A field with no value added yet gives NullField.
 */
public class GridStatSet {

    private final PWDataGrid grid;

    /**
     * 需统计的字段
     */
    private final Set<String> statFields = new LinkedHashSet<>();

    /**
     * The sums are keyed by field name alone, so all stat types of one field read the same sum in
     * a given map.
     */
    private final Map<String, NumberField> totalStat = new HashMap<>();

    private final Map<String, NumberField> pageStat = new HashMap<>();

    private final Map<String, NumberField> groupStat = new HashMap<>();

    public GridStatSet(PWDataGrid grid) {
        this.grid = grid;
        // Null cells, non-stat cells, no or blank statistics, and cells with a blank field add no
        // field.
        int rowCount = grid.getRowsCount();
        for (int r = 0; r < rowCount; r++) {
            AbstractPWGridRow row = grid.getRow(r);
            for (int c = 0; c < row.getCellCount(); c++) {
                AbstractPWGridCell cell = row.getCell(c);
                if (cell == null || !(cell.getCellValue() instanceof CellValueStat)) {
                    continue;
                }
                CellValueStat stat = (CellValueStat) cell.getCellValue();
                int statType = stat.getStatType();
                if (statType != GridCell.STAT_NONE && statType != GridCell.STAT_BLANK
                        && StringUtils.isNotBlank(stat.getField())) {
                    statFields.add(stat.getField());
                }
            }
        }
    }

    /**
     * 同样的统计值，改为另一个表格(如续打的表格副本)的统计
     */
    public GridStatSet continueFor(PWDataGrid otherGrid) {
        // The new set scans the other grid and then adds this set's fields, so it holds both.
        // putAll copies map entries, not the NumberField objects, so both sets hold the same sum
        // objects.
        GridStatSet copy = new GridStatSet(otherGrid);
        copy.statFields.addAll(statFields);
        copy.totalStat.putAll(totalStat);
        copy.pageStat.putAll(pageStat);
        copy.groupStat.putAll(groupStat);
        return copy;
    }

    public PWDataGrid getGrid() {
        return grid;
    }

    public boolean hasStatField() {
        return !statFields.isEmpty();
    }

    /**
     * 把一行明细数据累加到各份统计中
     */
    public void doStats(DataRowSet row) {
        if (row == null) {
            return;
        }
        for (String field : statFields) {
            // A value that TextRunner.toDecimal can't turn into a number gives null, and that
            // field is skipped for this record.
            Field value = row.getField(field);
            BigDecimal number = TextRunner.toDecimal(value);
            if (number == null) {
                continue;
            }
            add(totalStat, field, value, number);
            add(pageStat, field, value, number);
            add(groupStat, field, value, number);
        }
    }

    /**
     * 统计值，key 为 "字段_统计类型"：分组合计取本组累计，其余取全部累计。
     */
    public Field getStatValue(String key) {
        String field = fieldOf(key);
        // For key amount_18 the field is amount, and type 18 reads the group sum.
        if (typeOf(key) == GridCell.STAT_GROUP_SUM) {
            return valueOf(groupStat, field);
        }
        return valueOf(totalStat, field);
    }

    /**
     * 本页小计，key 为 "字段_统计类型"；分组合计仍取本组累计。
     */
    public Field getPageStatValue(String key) {
        String field = fieldOf(key);
        if (typeOf(key) == GridCell.STAT_GROUP_SUM) {
            return valueOf(groupStat, field);
        }
        return valueOf(pageStat, field);
    }

    public void clearPageStat() {
        pageStat.clear();
    }

    public void clearGroupStat() {
        groupStat.clear();
    }

    private static void add(Map<String, NumberField> stat, String field, Field value, BigDecimal number) {
        NumberField sum = stat.get(field);
        if (sum == null) {
            // The first value starts the sum. A NumberField is copied and keeps its own type; any
            // other field becomes a DecimalField of the number.
            stat.put(field, value instanceof NumberField ? ((NumberField) value).copy() : new DecimalField(number));
        } else {
            sum.addNum(number);
        }
    }

    private static Field valueOf(Map<String, NumberField> stat, String field) {
        NumberField sum = stat.get(field);
        return sum == null ? NullField.get() : sum.copy();
    }

    private static String fieldOf(String key) {
        // The last underscore splits the key, so tax_rate_18 gives field tax_rate; a key with no
        // underscore is the field itself.
        int index = key == null ? -1 : key.lastIndexOf('_');
        return index < 0 ? key : key.substring(0, index);
    }

    private static int typeOf(String key) {
        int index = key == null ? -1 : key.lastIndexOf('_');
        if (index < 0) {
            return GridCell.STAT_NONE;
        }
        try {
            // A suffix that is not a number gives STAT_NONE; for tax_rate, fieldOf gives tax.
            return Integer.parseInt(key.substring(index + 1));
        } catch (NumberFormatException e) {
            return GridCell.STAT_NONE;
        }
    }
}
