/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.ksql;

import java.util.HashMap;
import java.util.Map;

/** The platform's numeric database kinds and their names. */
public class DbType {
    private static final Map<Integer, String> NAMES = new HashMap<>();

    static {
        NAMES.put(2, "Oracle");
        NAMES.put(3, "MSSQL");
        NAMES.put(5, "PostgreSQL");
        NAMES.put(6, "MySQL");
        NAMES.put(10, "Derby");
        NAMES.put(11, "DM");
        NAMES.put(12, "GS");
        NAMES.put(14, "GaussDB");
        NAMES.put(15, "Kingbase");
        NAMES.put(16, "Vastbase");
        NAMES.put(17, "TDSQL");
        NAMES.put(18, "GBase");
        NAMES.put(19, "TiDB");
        NAMES.put(20, "YashanDB");
    }

    private DbType() {
    }

    public static String getName(int dbType) {
        String name = NAMES.get(dbType);
        if (name == null) {
            throw new IllegalArgumentException("Unknown db type: " + dbType);
        }
        return name;
    }
}
