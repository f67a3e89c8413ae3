package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Host stand-in: a filter condition "property compare value" on a form's fields, where the
 * property may be a path such as "customer.number" or "entryentity.qty". Compare types:
 * =, !=, <>, >, >=, <, <=, in, not in, like, not like, is null, is not null, ftlike (full text,
 * value "field1,field2#words"). Conditions are
 * combined with and/or; the ORM turns them into parameterised SQL.
 */
public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    /** This condition AND the other one; returns this filter. */
    public QFilter and(QFilter other) {
        nests.add(new Object[] {"AND", other});
        return this;
    }

    /** This condition OR the other one; returns this filter. */
    public QFilter or(QFilter other) {
        nests.add(new Object[] {"OR", other});
        return this;
    }

    /**
     * Host stand-in's SQL: the condition with "?" for its values, which are added to params.
     * The column function turns a property path into its SQL column.
     */
    public String toSql(Function<String, String> column, List<Object> params) {
        StringBuilder sql = new StringBuilder("(").append(own(column, params));
        for (Object[] nest : nests) {
            sql.insert(0, '(').append(' ').append(nest[0]).append(' ')
                    .append(((QFilter) nest[1]).toSql(column, params)).append(')');
        }
        return sql.append(')').toString();
    }

    private String own(Function<String, String> column, List<Object> params) {
        if ("ftlike".equals(cp)) {
            return fullText(column, params);
        }
        String col = column.apply(property);
        switch (cp) {
            case "is null":
                return col + " IS NULL";
            case "is not null":
                return col + " IS NOT NULL";
            case "in":
            case "not in": {
                Collection<?> values = values();
                if (values.isEmpty()) {
                    return "in".equals(cp) ? "1 = 0" : "1 = 1";
                }
                StringBuilder sql = new StringBuilder(col).append("in".equals(cp) ? " IN (" : " NOT IN (");
                int i = 0;
                for (Object v : values) {
                    sql.append(i++ == 0 ? "?" : ", ?");
                    params.add(v);
                }
                return sql.append(')').toString();
            }
            case "like":
            case "not like":
                params.add(value);
                return col + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (value == null) {
                    return col + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
                }
                params.add(value);
                return col + " " + cp + " ?";
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp + " in filter on " + property);
        }
    }

    /**
     * Full-text search, value "field1,field2#word1 word2" (the property is not used): every word
     * is found (LIKE) in one of the fields.
     */
    private String fullText(Function<String, String> column, List<Object> params) {
        String text = value == null ? "" : value.toString();
        int hash = text.indexOf('#');
        String[] fields = (hash < 0 ? "" : text.substring(0, hash)).split(",");
        String[] words = (hash < 0 ? text : text.substring(hash + 1)).trim().split("\\s+");
        StringBuilder sql = new StringBuilder();
        for (String word : words) {
            if (word.isEmpty()) {
                continue;
            }
            StringBuilder any = new StringBuilder();
            for (String field : fields) {
                if (!field.trim().isEmpty()) {
                    any.append(any.length() == 0 ? "" : " OR ").append(column.apply(field.trim())).append(" LIKE ?");
                    params.add("%" + word + "%");
                }
            }
            if (any.length() > 0) {
                sql.append(sql.length() == 0 ? "" : " AND ").append('(').append(any).append(')');
            }
        }
        return sql.length() == 0 ? "1 = 1" : sql.toString();
    }

    private Collection<?> values() {
        if (value == null) {
            return new ArrayList<>();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        return Arrays.asList(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("(").append(property).append(' ').append(cp).append(' ').append(value);
        for (Object[] nest : nests) {
            sb.insert(0, '(').append(' ').append(nest[0]).append(' ').append(nest[1]).append(')');
        }
        return sb.append(')').toString();
    }
}
