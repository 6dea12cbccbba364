package kd.bos.mc.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.upgrade.entity.UpgradeOption;
import kd.bos.mc.utils.AdvanceConfigHelper;

public class EnvironmentService {

    /**
     * The default of every upgrade option, by its configuration key.
     */
    public static Map<String, String> defaultConfigMap() {
        Map<String, String> map = new HashMap<>(UpgradeOption.OPTIONS.size());
        for (UpgradeOption option : UpgradeOption.OPTIONS.values()) {
            map.put(option.getKey(), option.getDefValue());
        }
        return map;
    }

    /**
     * The environment's value of an upgrade option (its default when unset): a Boolean for a
     * true/false option, the text otherwise, null for an unknown option.
     */
    public static Object getUpgradeOption(String option, long envId) {
        UpgradeOption upgradeOption = UpgradeOption.OPTIONS.get(option);
        if (upgradeOption == null) {
            return null;
        }
        String value = AdvanceConfigHelper.queryConfig(envId, upgradeOption.getKey());
        if (StringUtils.isEmpty(value)) {
            value = upgradeOption.getDefValue();
        }
        List<String> range = upgradeOption.getValueRange();
        if (range != null && range.contains("true") && range.contains("false")) {
            return Boolean.parseBoolean(value.trim());
        }
        return value;
    }

    private static String envField(long envId, String field) {
        kd.bos.dataentity.entity.DynamicObject env = kd.bos.servicehelper.QueryServiceHelper.queryOne("mc_environment_entity",
                "id," + field, new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", envId)});
        return env == null ? null : env.getString(field);
    }

    public static String getEnvNumber(long envId) {
        return envField(envId, "number");
    }

    public static String getZKUrl(long envId) {
        return envField(envId, "zkurl");
    }

    public static String getZKRootPath(long envId) {
        return envField(envId, "zkrootpath");
    }

    public static long getEnvironmentId(String envNum) {
        kd.bos.dataentity.entity.DynamicObject env = kd.bos.servicehelper.QueryServiceHelper.queryOne("mc_environment_entity",
                "id", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("number", "=", envNum)});
        return env == null ? 0L : env.getLong("id");
    }

    /**
     * The cluster's service address with a trailing slash, as the API paths are appended to it
     * directly; null when the cluster has none.
     */
    public static String getMserviceUrl(long envId) {
        kd.bos.dataentity.entity.DynamicObject env = kd.bos.servicehelper.QueryServiceHelper.queryOne("mc_environment_entity",
                "id,serviceurl", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", envId)});
        String url = env == null ? null : env.getString("serviceurl");
        if (StringUtils.isBlank(url)) {
            return null;
        }
        url = url.trim();
        return url.endsWith("/") ? url : url + "/";
    }

    /**
     * The enabled data centers of the cluster's tenants, by tenant number.
     */
    public static Map<String, java.util.Set<Long>> getEnableDC(long envId) {
        Map<String, java.util.Set<Long>> res = new HashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject tenant : kd.bos.servicehelper.QueryServiceHelper.query("mc_tenants",
                "id,billno", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("cluster", "=", envId)})) {
            for (kd.bos.dataentity.entity.DynamicObject dc : kd.bos.servicehelper.QueryServiceHelper.query("mc_datacenter_entity",
                    "id", new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("tenantid", "=", tenant.getLong("id")),
                            new kd.bos.orm.query.QFilter("enable", "=", true)})) {
                res.computeIfAbsent(tenant.getString("billno"), k -> new java.util.HashSet<>()).add(dc.getLong("id"));
            }
        }
        return res;
    }
}
