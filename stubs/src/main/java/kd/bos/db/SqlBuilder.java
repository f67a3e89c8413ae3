package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Host stand-in: SQL text built piece by piece, with its parameters in order.
 */
public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    /** Appends a piece of SQL whose "?" take the given parameters. */
    public SqlBuilder append(String piece, Object... pieceParams) {
        sql.append(piece);
        if (pieceParams != null) {
            params.addAll(Arrays.asList(pieceParams));
        }
        return this;
    }

    /** Appends " field IN (?, ...)" with one parameter per value; no values give a false condition. */
    public SqlBuilder appendIn(String field, Object[] values) {
        if (values == null || values.length == 0) {
            sql.append(" 1 = 0");
            return this;
        }
        sql.append(' ').append(field).append(" IN (");
        for (int i = 0; i < values.length; i++) {
            sql.append(i == 0 ? "?" : ", ?");
            params.add(values[i]);
        }
        sql.append(')');
        return this;
    }

    /** The same with the values of a list. */
    public SqlBuilder appendIn(String field, java.util.List<?> values) {
        return appendIn(field, values == null ? null : values.toArray());
    }

    public String getSql() {
        return sql.toString();
    }

    public Object[] getParams() {
        return params.toArray();
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
