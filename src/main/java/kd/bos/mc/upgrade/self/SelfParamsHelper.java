package kd.bos.mc.upgrade.self;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The console's own settings, rows of mc_selfconf_entity (key and value), read on each call.
 */
public class SelfParamsHelper {
    public static final String KEY_PATCH_WAREHOUSE_PATH = "patch.warehouse.path";
    public static final String KEY_BOS_VERSION = "bos.version";

    private static final SelfParamsHelper INSTANCE = new SelfParamsHelper();

    private SelfParamsHelper() {
    }

    public static SelfParamsHelper getInstance() {
        return INSTANCE;
    }

    /**
     * Where patches are kept, a URL such as http://host/patch or file:///data/patch; empty when unset.
     */
    public String getPatchWarehousePath() {
        return getValue(KEY_PATCH_WAREHOUSE_PATH);
    }

    private static String getValue(String key) {
        return DB.query(DBRoute.base, "SELECT FVALUE FROM T_MC_SELFCONF_ENTITY WHERE FKEY = ?", new Object[]{key},
                rs -> rs.next() && rs.getString(1) != null ? rs.getString(1) : "");
    }

    /**
     * The platform version the console runs on; empty when unset.
     */
    public String getBosVersion() {
        return getValue(KEY_BOS_VERSION);
    }
}
