/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.ksql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.ksql.formater.FormatOptions;

/**
 * Turns the platform's SQL dialect into a database's for PostgreSQL (5) and MySQL (6), for the
 * forms the project writes: a table guard on KSQL_USERTABLES before CREATE TABLE or DROP TABLE,
 * and EXEC of a stored procedure. Other statements pass through without their trailing ';'.
 */
public class TransUtil {
    private static final Pattern TABLE_GUARD = Pattern.compile(
            "(?is)\\s*IF\\s+(NOT\\s+)?EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_USERTABLES\\s+WHERE\\s+KSQL_TABNAME\\s*=\\s*'([^']+)'\\s*\\)\\s*"
                    + "(CREATE|DROP)\\s+TABLE\\s+(\\w+)(.*)");
    private static final Pattern EXEC = Pattern.compile("(?is)\\s*EXEC\\s+(\\w+)\\s*(.*)");

    private TransUtil() {
    }

    public static String translate(String ksql, int dbType, FormatOptions options) {
        if (dbType != 5 && dbType != 6) {
            throw new UnsupportedOperationException("No translation for db type " + dbType);
        }
        String sql = ksql.trim();
        while (sql.endsWith(";")) {
            sql = sql.substring(0, sql.length() - 1).trim();
        }
        Matcher m = TABLE_GUARD.matcher(sql);
        if (m.matches()) {
            boolean create = "CREATE".equalsIgnoreCase(m.group(3));
            if (create != (m.group(1) != null) || !m.group(2).equalsIgnoreCase(m.group(4))) {
                throw new UnsupportedOperationException("Unsupported table guard: " + ksql);
            }
            return (create ? "CREATE TABLE IF NOT EXISTS " : "DROP TABLE IF EXISTS ") + m.group(4) + m.group(5);
        }
        m = EXEC.matcher(sql);
        if (m.matches()) {
            return "CALL " + m.group(1) + " (" + m.group(2).trim() + ")";
        }
        return sql;
    }
}
