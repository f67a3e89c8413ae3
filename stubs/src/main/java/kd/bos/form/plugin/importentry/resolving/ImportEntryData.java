package kd.bos.form.plugin.importentry.resolving;

import com.alibaba.fastjson.JSONObject;

/**
 * Host stand-in: one entry row read from an import sheet: its field values by key (sub-entry
 * rows as a JSON array under the sub-entry key; every row object carries its Excel row number
 * under "rowNum"), the entry it goes to and the Excel rows [startIndex, endIndex] it spans.
 */
public class ImportEntryData {

    /** The key of a row object's Excel row number. */
    public static final String ROW_NUM = "rowNum";

    private final String entryName;
    private final ImportEntryEntityMapping entryEntityMapping;
    private final JSONObject data;
    private final int startIndex;
    private int endIndex;

    public ImportEntryData(String entryName, ImportEntryEntityMapping entryEntityMapping, JSONObject data,
            int startIndex) {
        this.entryName = entryName;
        this.entryEntityMapping = entryEntityMapping;
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = startIndex;
    }

    public String getEntryName() {
        return entryName;
    }

    public ImportEntryEntityMapping getEntryEntityMapping() {
        return entryEntityMapping;
    }

    public JSONObject getData() {
        return data;
    }

    /** The first Excel row (as Excel numbers it) of this entry row. */
    public int getStartIndex() {
        return startIndex;
    }

    /** The last Excel row of this entry row (its last sub-entry row). */
    public int getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(int endIndex) {
        this.endIndex = endIndex;
    }

    /** Whether no value was read (the row number alone is no value). */
    public boolean isEmpty() {
        return data == null || data.size() <= (data.containsKey(ROW_NUM) ? 1 : 0);
    }
}
