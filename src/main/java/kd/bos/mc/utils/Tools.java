package kd.bos.mc.utils;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.StringUtils;

/**
 * General helpers: the console's local directory, the operation log and version comparison.
 */
public class Tools {

    private Tools() {
    }

    /** The console's local directory: the working directory of the running program. */
    public static String getLocalDirectory() {
        return System.getProperty("user.dir");
    }

    /**
     * Records an operation on an entity in the operation log (T_MC_AUDIT_LOG): the entity, the
     * operation and its content, with the request context's account as operator and the time.
     */
    public static void addLog(String entityNumber, String operation, String message) {
        RequestContext rc = RequestContext.get();
        DB.execute(DBRoute.log, "INSERT INTO T_MC_AUDIT_LOG (FID, FBIZOBJNAME, FOPNAME, FOPDATE, FCONTENT, FOPERATOR) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[]{DB.genLongId("t_mc_audit_log"), entityNumber, operation, new Timestamp(System.currentTimeMillis()),
                        message, rc == null ? null : rc.getAccountId()});
    }

    /**
     * Compares dotted versions part by part as numbers ("5.0.100" is above "5.0.023"); a missing
     * part counts as 0 and a blank version is below any other.
     */
    public static int compareVersion(String version1, String version2) {
        if (StringUtils.isEmpty(version1) || StringUtils.isEmpty(version2)) {
            return Boolean.compare(StringUtils.isNotEmpty(version1), StringUtils.isNotEmpty(version2));
        }
        String[] parts1 = version1.trim().split("\\.");
        String[] parts2 = version2.trim().split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            long part1 = i < parts1.length ? Long.parseLong(parts1[i].trim()) : 0L;
            long part2 = i < parts2.length ? Long.parseLong(parts2[i].trim()) : 0L;
            if (part1 != part2) {
                return Long.compare(part1, part2);
            }
        }
        return 0;
    }
}
