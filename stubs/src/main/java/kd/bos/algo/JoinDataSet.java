package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Host stand-in: a join of two data sets being set up (DataSet.join): the key fields (on), the
 * fields kept (select), then finish() reads both data sets and joins them in memory. An inner
 * join gives one row for every pair of left and right rows with equal keys, in the order of the
 * left rows; a key with an empty (null) value matches nothing, as in SQL.
 */
public final class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private String[] leftFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    /** Adds a key: the left row's field must equal the right row's field. */
    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    /** The fields of the left rows that the joined rows keep, in this order. */
    public JoinDataSet select(String[] leftFields) {
        this.leftFields = leftFields == null ? null : leftFields.clone();
        return this;
    }

    /** Reads and closes both data sets; the joined rows as a new data set. */
    public DataSet finish() {
        if (type != JoinType.INNER || leftKeys.isEmpty()) {
            throw new IllegalStateException("an inner join with at least one key (on) is needed");
        }
        Map<List<String>, List<Row>> rightByKey = new HashMap<>();
        try {
            while (right.hasNext()) {
                Row row = right.next();
                List<String> key = key(row, rightKeys);
                if (key != null) {
                    rightByKey.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
                }
            }
        } finally {
            right.close();
        }
        List<Row> joined = new ArrayList<>();
        try {
            while (left.hasNext()) {
                Row row = left.next();
                List<String> key = key(row, leftKeys);
                List<Row> matches = key == null ? null : rightByKey.get(key);
                if (matches == null) {
                    continue;
                }
                for (Row match : matches) {
                    joined.add(joinedRow(row, match));
                }
            }
        } finally {
            left.close();
        }
        return DataSet.of(joined);
    }

    /** The key values of a row; null when one of them is null. */
    private static List<String> key(Row row, List<String> fields) {
        List<String> key = new ArrayList<>(fields.size());
        for (String field : fields) {
            String value = row.getString(field);
            if (value == null) {
                return null;
            }
            key.add(value);
        }
        return key;
    }

    /** The selected fields of the left row; without a selection, the left row's fields, else the right row's. */
    private Row joinedRow(Row leftRow, Row rightRow) {
        if (leftFields == null) {
            return field -> {
                String value = leftRow.getString(field);
                return value != null ? value : rightRow.getString(field);
            };
        }
        Map<String, String> values = new HashMap<>();
        for (String field : leftFields) {
            values.put(field.toLowerCase(Locale.ROOT), leftRow.getString(field));
        }
        List<String> order = Arrays.asList(leftFields);
        return new Row() {
            @Override
            public String getString(String field) {
                return values.get(field.toLowerCase(Locale.ROOT));
            }

            @Override
            public Object get(int index) {
                return getString(order.get(index));
            }
        };
    }
}
