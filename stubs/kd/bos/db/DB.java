/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.db;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Raw SQL on the configured database (see {@link DBStore}), inside the thread's transaction when
 * one is active. The platform's SQL dialect is turned into the database's for the few forms the
 * project writes: a trailing ';', GETDATE(), NCLOB and the guarded "IF NOT EXISTS (SELECT 1 FROM
 * KSQL_INDEXES ...) CREATE INDEX ...".
 */
public class DB {
    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000L);
    private static final Pattern IF_NO_INDEX = Pattern.compile(
            "(?is)\\s*IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'([^']+)'\\s*\\)\\s*(.*)");

    private DB() {
    }

    /**
     * The table name is ignored here: ids come from one counter in this JVM that starts at the
     * clock in milliseconds times 1000, so they are unique only within the running process, while
     * the platform hands out ids meant to be unique across its cluster.
     */
    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    static String toDialect(String sql) {
        String s = sql.trim();
        while (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        s = s.replaceAll("(?is)^SELECT\\s+(.+?)\\s+INTO\\s+(\\w+)\\s+FROM\\s+(.+)$", "CREATE TABLE $2 AS SELECT $1 FROM $3");
        return s.replaceAll("(?i)\\bGETDATE\\(\\)", "CURRENT_TIMESTAMP").replaceAll("(?i)\\bNCLOB\\b", "CLOB");
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                Object p = params[i];
                ps.setObject(i + 1, p instanceof Character ? p.toString() : p);
            }
        }
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Matcher m = IF_NO_INDEX.matcher(sql);
        if (m.matches()) {
            if (indexExists(m.group(1))) {
                return false;
            }
            sql = m.group(2);
        }
        String stmt = toDialect(sql);
        return DBStore.with(c -> {
            try (PreparedStatement ps = c.prepareStatement(stmt)) {
                bind(ps, params);
                ps.execute();
                return true;
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        String stmt = toDialect(sql);
        return DBStore.with(c -> {
            try (PreparedStatement ps = c.prepareStatement(stmt)) {
                for (Object[] p : params) {
                    bind(ps, p);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        String stmt = toDialect(sql);
        return DBStore.with(c -> {
            try (PreparedStatement ps = c.prepareStatement(stmt)) {
                bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            }
        });
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, DB::toDataSet);
    }

    /** Reads every row; column names are the labels the query gave. */
    public static DataSet toDataSet(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        List<String> names = new ArrayList<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            names.add(md.getColumnLabel(i));
        }
        List<Row> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = value(rs.getObject(i + 1));
            }
            rows.add(new Row(names, v));
        }
        return new DataSet(names, rows);
    }

    /** Large texts come back as strings. */
    public static Object value(Object v) throws SQLException {
        if (v instanceof Clob) {
            Clob clob = (Clob) v;
            return clob.getSubString(1, (int) clob.length());
        }
        return v;
    }

    public static boolean exitsTable(DBRoute route, String tableName) {
        return !getColumnNames(route, tableName).isEmpty();
    }

    private static boolean indexExists(String name) {
        return DBStore.with(c -> {
            try (PreparedStatement ps = c.prepareStatement(
                    "SELECT 1 FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(INDEX_NAME) = UPPER(?)")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        });
    }

    public static List<String> getColumnNames(DBRoute route, String tableName) {
        return DBStore.with(c -> {
            List<String> cols = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS "
                    + "WHERE TABLE_SCHEMA = SCHEMA() AND UPPER(TABLE_NAME) = UPPER(?) ORDER BY ORDINAL_POSITION")) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        cols.add(rs.getString(1));
                    }
                }
            }
            return cols;
        });
    }
}
