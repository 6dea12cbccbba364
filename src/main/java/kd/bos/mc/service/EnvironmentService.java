/*
 * Reads a cluster's (environment's) settings from mc_environment_entity and its advanced
 * configuration: upgrade options with their defaults, the ZooKeeper address and root, the service
 * URL, the environment type and monitor database, and the enabled data centers of its tenants
 * grouped by tenant number. Lookups take either the environment id or its number, and
 * getEnvironmentId turns a number into the id the others need. The single-field lookups return
 * null when no environment matches. replaceRedisConfig edits a configuration entry collection in
 * place and saves nothing.
 */
package kd.bos.mc.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.upgrade.entity.UpgradeOption;
import kd.bos.mc.utils.AdvanceConfigHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class EnvironmentService {

    /**
     * The default of every upgrade option, by its configuration key.
     */
    public static Map<String, String> defaultConfigMap() {
        // Keyed by each option's getKey(), the same key getUpgradeOption reads the environment's
        // stored value under.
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
        // The option passed in is looked up in OPTIONS, and the environment's value is then read
        // under that option's getKey().
        UpgradeOption upgradeOption = UpgradeOption.OPTIONS.get(option);
        if (upgradeOption == null) {
            return null;
        }
        String value = AdvanceConfigHelper.queryConfig(envId, upgradeOption.getKey());
        // An unset or empty stored value falls back to the option's default, so an environment
        // needs rows only for the options it changes.
        if (StringUtils.isEmpty(value)) {
            value = upgradeOption.getDefValue();
        }
        List<String> range = upgradeOption.getValueRange();
        // Only an option whose value range holds both "true" and "false" is treated as a flag: "
        // TRUE " gives Boolean.TRUE, and any other text, such as "yes", gives false. Other options
        // return the text untrimmed.
        if (range != null && range.contains("true") && range.contains("false")) {
            return Boolean.parseBoolean(value.trim());
        }
        return value;
    }

    /**
     * Selects only the id and the one named column of the environment with this id; null when no
     * environment matches.
     */
    private static String envField(long envId, String field) {
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity",
                "id," + field, new QFilter[]{new QFilter("id", "=", envId)});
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

    /**
     * 0 stands for an unknown number, and WelkinLoginUtil passes the result straight into its
     * tenant filters.
     */
    public static long getEnvironmentId(String envNum) {
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity",
                "id", new QFilter[]{new QFilter("number", "=", envNum)});
        return env == null ? 0L : env.getLong("id");
    }

    /**
     * The cluster's service address with a trailing slash, as the API paths are appended to it
     * directly; null when the cluster has none.
     */
    public static String getMserviceUrl(long envId) {
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity",
                "id,serviceurl", new QFilter[]{new QFilter("id", "=", envId)});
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
    public static Map<String, Set<Long>> getEnableDC(long envId) {
        Map<String, Set<Long>> res = new HashMap<>();
        // Runs one data center query per tenant of the cluster. Tenants with no enabled data
        // center get no entry, so an empty map means none at all, and tenants sharing a number
        // have their ids merged into one set.
        for (DynamicObject tenant : QueryServiceHelper.query("mc_tenants",
                "id,billno", new QFilter[]{new QFilter("cluster", "=", envId)})) {
            for (DynamicObject dc : QueryServiceHelper.query("mc_datacenter_entity",
                    "id", new QFilter[]{new QFilter("tenantid", "=", tenant.getLong("id")),
                            new QFilter("enable", "=", true)})) {
                res.computeIfAbsent(tenant.getString("billno"), k -> new HashSet<>()).add(dc.getLong("id"));
            }
        }
        return res;
    }

    /**
     * 环境的ZK连接地址；配置了用户名和密码时拼接根路径与认证参数，keepEncrypted 为 false 时密码解密
     */
    public static String getZKUrl(DynamicObject env, boolean keepEncrypted) {
        // The env row must be non-null and carry zkurl, zkusername, zkpassword and zkrootpath.
        String zkUrl = env.getString("zkurl");
        String zkUsername = env.getString("zkusername");
        String zkPassword = env.getString("zkpassword");
        if (StringUtils.isEmpty(zkUsername) || StringUtils.isEmpty(zkPassword)) {
            return zkUrl;
        }
        // The trailing slash is removed so that exactly one slash precedes the query: zkurl
        // "zk1:2181", root "/kd/" and user "u" give "zk1:2181/kd/?user=u&password=…", the form
        // ZooKeeperFactory parses.
        String root = org.apache.commons.lang3.StringUtils.removeEnd(env.getString("zkrootpath"), "/");
        return zkUrl + root + "/?user=" + zkUsername + "&password="
                + (keepEncrypted ? zkPassword : Encrypters.decode(zkPassword));
    }

    public static String getEnvType(String envNum) {
        DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity",
                "envtype", new QFilter[]{new QFilter("number", "=", envNum)});
        // Null when no environment has this number.
        return env == null ? null : env.getString("envtype");
    }

    /**
     * 环境的监控库连接（monitordb）及监控库名（dbinstance）
     */
    public static DynamicObject getMonitorDbInfo(String envNum) {
        return BusinessDataServiceHelper.loadSingle("mc_environment_entity", "monitordb,dbinstance",
                new QFilter[]{new QFilter("number", "=", envNum)});
    }

    /**
     * 以所选redis的地址替换环境配置中该配置项的值，环境未配置该项时新增
     */
    public static void replaceRedisConfig(String key, DynamicObjectCollection configs,
            DynamicObject redis) {
        // Only the first entry whose property number equals key is updated, and then the method
        // returns; entries without a property are skipped.
        for (DynamicObject conf : configs) {
            DynamicObject property = conf.getDynamicObject("confproperty");
            if (property != null && key.equals(property.getString("number"))) {
                conf.set("value", redis.getString("url"));
                return;
            }
        }
        // When no entry holds the key yet, the property definition is loaded from
        // common_conf_entity and a new entry is added. If no such property exists, the collection
        // is left unchanged.
        DynamicObject property = BusinessDataServiceHelper.loadSingle("common_conf_entity",
                "id,number", new QFilter[]{new QFilter("number", "=", key)});
        if (property != null) {
            DynamicObject conf = configs.addNew();
            conf.set("confproperty", property);
            conf.set("value", redis.getString("url"));
        }
    }
}
