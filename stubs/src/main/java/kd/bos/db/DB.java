package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import host.HostDb;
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
