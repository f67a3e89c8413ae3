package kd.bos.impt;

import java.util.Map;
import java.util.TreeMap;

/** Host stand-in: one row read by ExcelReader: the cell texts by column index (from 0). */
public class ParsedRow {

    private final String sheetName;
    private final int rowNum;
    private final Map<Integer, String> data;

    public ParsedRow(String sheetName, int rowNum, Map<Integer, String> data) {
        this.sheetName = sheetName;
        this.rowNum = rowNum;
        this.data = new TreeMap<>(data);
    }

    public String getSheetName() {
        return sheetName;
    }

    /** The row number as Excel shows it (the first row is 1). */
    public int getRowNum() {
        return rowNum;
    }

    /** The texts of the non-empty cells by column index. */
    public Map<Integer, String> getData() {
        return data;
    }

    /** The text of that column, or null. */
    public String get(int column) {
        return data.get(column);
    }
}
