package kd.bos.mc.sec.manager;

import java.sql.Timestamp;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * What the last resource sync of an environment left: when it ended and the base URL of its
 * profile, one row of T_MC_SEC_RESOURCE per environment, made by the first update.
 */
public class SecResourceConfig {
    private final long envId;

    public SecResourceConfig(long envId) {
        this.envId = envId;
    }

    public void updateLastUpdateTime() {
        update("FLASTUPDATETIME", new Timestamp(System.currentTimeMillis()));
    }

    public void updateBaseUrl(String baseUrl) {
        update("FBASEURL", baseUrl);
    }

    private void update(String column, Object value) {
        boolean exists = DB.query(DBRoute.base, "SELECT 1 FROM T_MC_SEC_RESOURCE WHERE FID = ?",
                new Object[]{envId}, rs -> rs.next());
        if (exists) {
            DB.execute(DBRoute.base, "UPDATE T_MC_SEC_RESOURCE SET " + column + " = ? WHERE FID = ?",
                    new Object[]{value, envId});
        } else {
            DB.execute(DBRoute.base, "INSERT INTO T_MC_SEC_RESOURCE (FID, " + column + ") VALUES (?, ?)",
                    new Object[]{envId, value});
        }
    }
}
