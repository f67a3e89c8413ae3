package host;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.ResultSetHandler;

/**
 * Host stand-in: the one MariaDB database of the host, from the settings db.url, db.user and
 * db.password. It creates the schemas on the classpath and loads input rows.
 */
public final class HostDb {

    /** Schemas run in this order: the host stand-ins' tables, then the project's own. */
    private static final String[] SCHEMAS = {"/host-schema.sql", "/schema.sql"};

    private HostDb() {
    }

    public static Connection connection() throws SQLException {
        return DriverManager.getConnection(System.getProperty("db.url", "jdbc:mariadb://localhost:3306/bosprint"),
                System.getProperty("db.user", "bos"), System.getProperty("db.password", "bos"));
    }

    /** Creates the tables that the schema files name, where they are missing. */
    public static void init() throws Exception {
        try (Connection con = connection(); Statement st = con.createStatement()) {
            for (String schema : SCHEMAS) {
                try (InputStream in = HostDb.class.getResourceAsStream(schema)) {
                    if (in == null) {
                        continue;
                    }
                    for (String sql : IOUtils.toString(in, StandardCharsets.UTF_8).split(";")) {
                        if (!sql.trim().isEmpty()) {
                            st.execute(sql);
                        }
                    }
                }
            }
        }
    }

    /** Loads {"table": [{"column": value, ...}, ...]}; a row with the same key replaces the old one. */
    public static void load(JSONObject tables) throws SQLException {
        try (Connection con = connection()) {
            for (Map.Entry<String, Object> table : tables.entrySet()) {
                for (Object o : (JSONArray) table.getValue()) {
                    JSONObject row = (JSONObject) o;
                    List<String> columns = new ArrayList<>(row.keySet());
                    StringBuilder sql = new StringBuilder("REPLACE INTO ").append(table.getKey()).append(" (")
                            .append(String.join(", ", columns)).append(") VALUES (");
                    for (int i = 0; i < columns.size(); i++) {
                        sql.append(i == 0 ? "?" : ", ?");
                    }
                    try (PreparedStatement ps = con.prepareStatement(sql.append(')').toString())) {
                        for (int i = 0; i < columns.size(); i++) {
                            ps.setObject(i + 1, row.get(columns.get(i)));
                        }
                        ps.executeUpdate();
                    }
                }
            }
        }
    }

    /** A query handler that gives the first column of every row, each read by the reader (e.g. ResultSet::getLong). */
    public static <T> ResultSetHandler<List<T>> firstColumn(ColumnReader<T> reader) {
        return rs -> {
            List<T> values = new ArrayList<>();
            while (rs.next()) {
                values.add(reader.read(rs, 1));
            }
            return values;
        };
    }

    /** Reads one column of the current row of a result set, such as ResultSet::getString. */
    @FunctionalInterface
    public interface ColumnReader<T> {
        T read(ResultSet rs, int column) throws SQLException;
    }
}
