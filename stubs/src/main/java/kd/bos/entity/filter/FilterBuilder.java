package kd.bos.entity.filter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: turns a FilterCondition into one QFilter on the form's fields (the ORM checks
 * the field names when it runs the filter). Rows are joined left to right with their logic;
 * brackets group them.
 */
public class FilterBuilder {

    private final FilterCondition condition;
    private QFilter qFilter;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition, boolean ignoreUnknown) {
        this.condition = condition;
    }

    public void buildFilter(boolean withRight) {
        // Each open bracket starts a group; a group holds its filter so far and the logic that
        // joins it to what came before.
        Deque<Object[]> groups = new ArrayDeque<>();
        groups.push(new Object[] {null, "and"});
        String logic = "and";
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        for (SimpleFilterRow row : rows) {
            if (row.getFieldName() == null || row.getFieldName().trim().isEmpty()) {
                continue;
            }
            for (int i = 0; i < count(row.getLeftBracket(), '('); i++) {
                groups.push(new Object[] {null, logic});
                logic = "and";
            }
            add(groups.peek(), filter(row), logic);
            for (int i = 0; i < count(row.getRightBracket(), ')') && groups.size() > 1; i++) {
                Object[] group = groups.pop();
                add(groups.peek(), (QFilter) group[0], (String) group[1]);
            }
            logic = "1".equals(row.getLogic()) || "or".equalsIgnoreCase(row.getLogic()) ? "or" : "and";
        }
        while (groups.size() > 1) {
            Object[] group = groups.pop();
            add(groups.peek(), (QFilter) group[0], (String) group[1]);
        }
        qFilter = (QFilter) groups.peek()[0];
    }

    /** The built filter, or null when the condition has no rows. */
    public QFilter getQFilter() {
        return qFilter;
    }

    private static void add(Object[] group, QFilter filter, String logic) {
        if (filter == null) {
            return;
        }
        if (group[0] == null) {
            group[0] = filter;
        } else if ("or".equals(logic)) {
            group[0] = ((QFilter) group[0]).or(filter);
        } else {
            group[0] = ((QFilter) group[0]).and(filter);
        }
    }

    private QFilter filter(SimpleFilterRow row) {
        String cp = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
        List<Object> values = new ArrayList<>();
        for (FilterValue v : row.getValue()) {
            values.add(v.getValue());
        }
        Object value = cp.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
        return new QFilter(row.getFieldName().trim(), cp, value);
    }

    private static int count(String text, char c) {
        int n = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            if (text.charAt(i) == c) {
                n++;
            }
        }
        return n;
    }
}
