package kd.bos.mc.utils;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * General helpers (small version by the db and files helpers: only what their jobs call; the
 * lead's version replaces it).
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
}
