package kd.bos.entity.list;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: a list row's values as the list shows them, by list field key. Two rows are
 * never equal (a row is itself).
 */
public class FormatRowData {

    private final Map<String, FormatFieldData> fields = new HashMap<>();

    public FormatFieldData get(String key) {
        return fields.get(key);
    }

    public void put(String key, FormatFieldData data) {
        fields.put(key, data);
    }
}
