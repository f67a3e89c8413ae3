package kd.bos.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: one page of an entry grid's rows as the client gets them: "rows" (a list of
 * value lists) and "dataindex" (field key to position in a row), the row range, the format
 * information and the row objects.
 */
public class EntryData {

    private final Map<String, Object> data;

    private final int startIndex;

    private final int endIndex;

    private final Map<String, Object> fmtInfo;

    private final DynamicObject[] dataEntitys;

    public EntryData(Map<String, Object> data, int startIndex, int endIndex, Map<String, Object> fmtInfo,
            DynamicObject[] dataEntitys) {
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.fmtInfo = fmtInfo;
        this.dataEntitys = dataEntitys;
    }

    public Map<String, Object> getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public Map<String, Object> getFmtInfo() {
        return fmtInfo;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }
}
