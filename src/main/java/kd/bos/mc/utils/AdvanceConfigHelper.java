/*
 * Reads per-environment advanced settings stored as key/value rows in T_MC_ADVANCECONF, where FID
 * holds the environment id. An instance loads every row for one environment once in its
 * constructor, and its typed getters answer from that snapshot, falling back to the given default
 * only when a key has no row. Later table changes are not seen by that instance. The static
 * methods instead query the table on each call, one key at a time, or both pod-check keys at once
 * in getRestartPodCheckConfig.
 */
package kd.bos.mc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.EnvironmentService;

import org.slf4j.Logger;

public class AdvanceConfigHelper {

    private static final Logger logger = LoggerBuilder.getLogger(AdvanceConfigHelper.class);

    private static final int DEFAULT_MAX_QUEUE = 3;

    public static final String KEY_REBUILD_MODE = "mc.upgrade.rebuild.mode";
    public static final String KEY_REBUILD_PARALLEL_SIZE = "mc.upgrade.rebuild.parallel.size";
    public static final String KEY_REBUILD_TIMEOUT = "mc.upgrade.rebuild.timeout";
	public static final String KEY_REBUILD_INTERVAL = "mc.upgrade.rebuild.interval";

    private static final String SQL_SINGLE_CONFIG = "SELECT FADVANCEVALUE FROM T_MC_ADVANCECONF " +
            " WHERE FID = ? AND FADVANCEKEY = ?;";

    private static final String SQL_CONFIGS = "SELECT FADVANCEVALUE,FADVANCEKEY " +
            " FROM T_MC_ADVANCECONF " +
            " WHERE FID = ? ;";

    public static final Map<String, String> DEFAULT_MAP = EnvironmentService.defaultConfigMap();

    /**
     * Snapshot from queryConfigs, mapping FADVANCEKEY to FADVANCEVALUE; empty when the environment
     * has no rows.
     */
    private Map<String, String> configMap;

    private long envId;

    /**
     * Runs one database query, so building a helper costs a round trip and binds it to this envId
     * for its whole life.
     */
    public AdvanceConfigHelper(long envId) {
        this.envId = envId;
        this.configMap = queryConfigs(envId);
    }

    public Map<String, String> getConfigMap() {
        return configMap;
    }

    /**
     * Only the getConfig variants trim, so a stored blank value comes back as an empty string
     * rather than null or the default.
     */
    public String getConfig(String key) {
        String v = configMap.get(key);
        return v == null ? null : v.trim();
    }

    public String getConfig(String key, String defaultValue) {
        String v = configMap.get(key);
        return v == null ? defaultValue : v.trim();
    }

    /**
     * Boolean.parseBoolean yields true only for "true" in any case, so any other stored text, such
     * as "yes" or "", gives false rather than defaultValue.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        String v = configMap.get(key);
        return v == null ? defaultValue : Boolean.parseBoolean(v);
    }
    
    /**
     * The value is not trimmed: a stored "5 " makes Integer.parseInt throw NumberFormatException,
     * which reaches the caller; the default covers only a missing row.
     */
    public int getInt(String key, int defaultValue) {
        String v = configMap.get(key);
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    public long getLong(String key, long defaultValue) {
        String v = configMap.get(key);
        return v == null ? defaultValue : Long.parseLong(v);
    }

    public int getRebuildMode() {
        return getInt(KEY_REBUILD_MODE, 0);
    }
    
    /**
     * Static variant for callers without an instance: queries just this key, gives 0 when no row
     * exists, and throws on non-numeric text.
     */
    public static int getRebuildMode(long envId) {
        String v = queryConfig(envId, KEY_REBUILD_MODE);
        return v == null ? 0 : Integer.parseInt(v);
    }

    public int getMaxQueueSize() {
        return getInt("mc.upgrade.maxq", DEFAULT_MAX_QUEUE);
    }

    public boolean isJarVerify() {
        return getBoolean("mc.upgrade.jarverify", false);
    }

    public boolean isMetaRebuild() {
        return getBoolean("mc.upgrade.metadata", true);
    }

    public boolean isDisableMetaRebuild() {
        return getBoolean("mc.upgrade.disablerebuild", false);
    }

    public boolean isIgnoreSegFailed() {
        return getBoolean("mc.upgrade.ignorefailed", false);
    }

    public boolean isSplitDCUpdate() {
        return getBoolean("mc.upgrade.splitdcupgrade", false);
    }

    /**
     * The catch covers a parse failure in getLong, so a stored "abc" is logged and gives the same
     * 4800000L as a missing key.
     */
    public long getUpgradeTimeout() {
        try {
            return getLong("mc.upgrade.dmtimeout", 4800000L);
        } catch (Exception e) {
            logger.error("get upgrade timeout error", e);
            return 4800000L;
        }
    }

    /**
     * Unlike getBoolean, an empty stored value also falls back to true; only a non-empty value is
     * parsed.
     */
    public static boolean isSyncUpgradeState(long envId) {
        String v = queryConfig(envId, "mc.upgrade.syncstate");
        if (StringUtils.isNotEmpty(v)) {
            return Boolean.parseBoolean(v);
        } else {
            return true;
        }
    }

	/**
	 * A null option means true; any other value is cast to Boolean, so a non-Boolean object would
	 * throw ClassCastException, and a null envId throws on unboxing.
	 */
	public static boolean validateBeforeUpgrade(Long envId) {
		Object upgradeOption = EnvironmentService.getUpgradeOption("validate_before_upgrade", envId.longValue());
		boolean isValidateBeforeUpgrade = true;
		if (upgradeOption != null) {
			isValidateBeforeUpgrade = (Boolean)upgradeOption;
		}
		return isValidateBeforeUpgrade;
	}

    public static int getInt(long envId, String key, int defaultValue) {
        String v = queryConfig(envId, key);
        return v == null ? defaultValue : Integer.parseInt(v);
    }

    public static long getLong(long envId, String key, long defaultValue) {
        String v = queryConfig(envId, key);
        return v == null ? defaultValue : Long.parseLong(v);
    }

	/**
	 * Values that cannot be read as integers or are not above zero are dropped, then missing keys
	 * get defaults. Example: rows interval "0" and retrytimes "5" give retrytimes 5 and interval
	 * 20.
	 */
	public static Map<String, Integer> getRestartPodCheckConfig(long envId) {
		String sql = "select fadvancekey, fadvancevalue from t_mc_advanceconf where fadvancekey in ('mc.upgrade.restart.podcheck.interval', 'mc.upgrade.restart.podcheck.retrytimes') and fid = ? ";
		Object[] params = { envId };
		try (DataSet data = DB.queryDataSet("getRestartPodCheckConfig", DBRoute.base, sql, params)) {
			Map<String, Integer> configs = new HashMap<>(2);
			if (data != null && !data.isEmpty()) {
				for (Row datum : data) {
					String advanceKey = datum.getString("fadvancekey");
					int advanceValue;
					try {
						// Any exception while reading the value becomes 0, which the check below
						// drops, so a bad row acts like a missing one.
						advanceValue = datum.getInteger("fadvancevalue");
					} catch (Exception ignore) {
						advanceValue = 0;
					}
					if (advanceValue > 0) {
						configs.put(advanceKey, advanceValue);
					}
				}
			}
			putConfig(configs, "mc.upgrade.restart.podcheck.retrytimes", 10);
			putConfig(configs, "mc.upgrade.restart.podcheck.interval", 20);
			return configs;
		}
	}

    /**
     * When a key appears in several rows, the last row read wins; no rows give an empty map, never
     * null.
     */
    public static Map<String, String> queryConfigs(long envId) {
        Map<String, String> res = new HashMap<>(16);
        try (DataSet ds = DB.queryDataSet("queryAdvanceConfig", DBRoute.base, SQL_CONFIGS, new Object[]{envId})) {
            while (ds.hasNext()) {
                Row r = ds.next();
                res.put(r.getString("FADVANCEKEY"), r.getString("FADVANCEVALUE"));
            }
        }
        return res;
    }

    /**
     * Returns the first matching row's value, or null when there is none; an empty stored string
     * is returned as is.
     */
    public static String queryConfig(long envId, String key) {
        return DB.query(DBRoute.base, SQL_SINGLE_CONFIG, new Object[]{envId, key}, rs -> {
            if (rs.next()) {
                return rs.getString("FADVANCEVALUE");
            }
            return null;
        });

    }

	/**
	 * computeIfAbsent keeps a value already read from the table and adds defValue only when the
	 * key is absent.
	 */
	private static void putConfig(Map<String, Integer> configs, String key, int defValue) {
		configs.computeIfAbsent(key, x -> defValue);
	}

}
