package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import host.HostDb;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Host stand-in: runs SQL on the host's one MariaDB database (host.HostDb), whatever the route.
 * The SQL runs as written; parameters are plain values or SqlParameter.
 */
public final class DB {

    /** Ids are milliseconds times 1000 plus a counter, so they grow across runs and never repeat. */
    private static final AtomicLong LAST_ID = new AtomicLong();

    private DB() {
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (Connection con = HostDb.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw failure(sql, e);
        }
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSql(), sql.getParams(), handler);
    }

    /** Runs an insert, update or delete; returns the number of rows changed. */
    public static int execute(DBRoute route, String sql, Object[] params) {
        try (Connection con = HostDb.connection(); PreparedStatement ps = con.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /** Runs an insert, update or delete built piece by piece; returns the number of rows changed. */
    public static int execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSql(), sql.getParams());
    }

    /** Same as execute: an update, insert or delete; returns the number of rows changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return execute(route, sql, params);
    }

    public static int update(DBRoute route, SqlBuilder sql) {
        return execute(route, sql);
    }

    /** Runs one statement once per parameter row, in one batch and one transaction. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        try (Connection con = HostDb.connection()) {
            con.setAutoCommit(false);
            try (PreparedStatement ps = con.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                int[] counts = ps.executeBatch();
                con.commit();
                return counts;
            } catch (SQLException e) {
                con.rollback();
                throw e;
            }
        } catch (SQLException e) {
            throw failure(sql, e);
        }
    }

    /** The rows of a query, each by lower-case column label. */
    public static List<Map<String, Object>> queryRows(DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> list = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                list.add(row);
            }
            return list;
        });
    }

    /** The rows of a query as a data set (read at once; fields by column label, any case). */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> row : queryRows(route, sql, params)) {
            rows.add(field -> {
                Object v = row.get(field.toLowerCase(Locale.ROOT));
                return v == null ? null : v.toString();
            });
        }
        return DataSet.of(rows);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return queryDataSet(algoKey, route, sql.getSql(), sql.getParams());
    }

    public static long genLongId(String tableName) {
        long now = System.currentTimeMillis() * 1000;
        return LAST_ID.updateAndGet(last -> Math.max(last + 1, now));
    }

    public static String genStringId(String tableName) {
        return Long.toString(genLongId(tableName), 36);
    }

    /** Binds plain values, or SqlParameter values with their SQL type. */
    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = params[i];
            if (p instanceof SqlParameter) {
                SqlParameter sp = (SqlParameter) p;
                if (sp.getValue() == null) {
                    ps.setNull(i + 1, sp.getDbType());
                } else {
                    ps.setObject(i + 1, jdbcValue(sp.getValue()));
                }
            } else {
                ps.setObject(i + 1, jdbcValue(p));
            }
        }
    }

    /** Values JDBC does not take as they are (characters, dates, other objects) go in as text or timestamps. */
    private static Object jdbcValue(Object value) {
        if (value == null || value instanceof Number || value instanceof String || value instanceof Boolean
                || value instanceof java.sql.Timestamp || value instanceof java.sql.Date || value instanceof byte[]) {
            return value;
        }
        if (value instanceof java.util.Date) {
            return new java.sql.Timestamp(((java.util.Date) value).getTime());
        }
        return value.toString();
    }

    private static KDException failure(String sql, Exception e) {
        KDException ex = new KDException(new ErrorCode("bos.db", "SQL failed: %s: %s"), sql, e.getMessage());
        ex.initCause(e);
        return ex;
    }
}
