/*
 * Brings a cluster's stored configuration nodes in line with its current configuration.
 * prepareCurrent builds the wanted path/value pairs from the common configuration records, with
 * the environment's own entries taking precedence; prepareDeployed reads the stored children.
 * doCompare marks each difference as new, changed or removed. doDeploy then writes the changed,
 * new and removed entries through the sender, in that order, and writes a removal as an empty
 * value. setUnComparedKeys must be called before any comparison, because the removal pass reads
 * that set.
 */
package kd.bos.mc.deploy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.ksql.util.StringUtil;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.CommonConfService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.zookeeper.KeeperException;
import org.slf4j.Logger;

/**
 * 集群级配置下发
 *
 */
public class ClusterConfigDeployer extends AbstractMcDeployer {

    private DynamicObject env;

    private McDeploySender sender;

    /**
     * Key suffixes that are never treated as removed, even when a stored node has no matching
     * current entry.
     */
    private Set<String> unComparedKeys;

    /**
     * 单集群下发 需要redis组装的配置key
     */
    private static final String REDIS_ALGO_KEY = "algo.storage.redis.url";
    private static final String REDIS_CACHE_KEY = "redis.serversForCache";
    private static final String REDIS_SESSION_KEY = "redis.serversForSession";

    private static final Logger LOGGER = LoggerBuilder.getLogger(ClusterConfigDeployer.class);

    public ClusterConfigDeployer(McDeploySender sender, DynamicObject env) {
        this.env = env;
        this.sender = sender;
    }

    public void setUnComparedKeys(Set<String> unComparedKeys) {
        this.unComparedKeys = unComparedKeys;
    }

    @Override
    public Set<String> initCustomKeys() {
       return new HashSet<>(CommonConfService.listDeployNodePaths());
    }

    @Override
    public void doDeploy() throws Exception {
        String envNum = sender.getEnvNum();

        // 对比配置
        List<Pair<String, String>> compareList = getCompareReport();

        // 根据修改类型分组：0新增，1修改，2删除
        Map<String, List<Pair<String, String>>> modifiedMap = new HashMap<>(3);
        // All three groups exist from the start, so each get below returns a list even when
        // nothing of that kind changed.
        modifiedMap.put("0", new ArrayList<>(32));
        modifiedMap.put("1", new ArrayList<>(32));
        modifiedMap.put("2", new ArrayList<>(32));
        for (Pair<String, String> pair : compareList) {
            modifiedMap.get(pair.getModifyType()).add(pair);
        }

        List<Pair<String, String>> modifiedList = modifiedMap.get("1");
        LOGGER.info(String.format(ResManager.loadKDString("集群[%1$s]修改配置，待处理：%2$s", "ClusterConfigDeployer_0", "bos-mc-core", new Object[0]), envNum, modifiedList.size()));
        doDeploy(modifiedList);

        List<Pair<String, String>> createdList = modifiedMap.get("0");
        LOGGER.info(String.format(ResManager.loadKDString("集群[%1$s]新增配置，待处理：%2$s", "ClusterConfigDeployer_1", "bos-mc-core", new Object[0]), envNum, createdList.size()));
        doDeploy(createdList);

        List<Pair<String, String>> deletedList = modifiedMap.get("2");
        LOGGER.info(String.format(ResManager.loadKDString("集群[%1$s]删除配置，待处理：%2$s", "ClusterConfigDeployer_2", "bos-mc-core", new Object[0]), envNum, deletedList.size()));
        doDeploy(deletedList);
    }

    @Override
    public String doReport() {
        return StringUtils.getEmpty();
    }

    void doDeploy(List<Pair<String, String>> configs) throws Exception {
        for (Pair<String, String> cnf : configs) {
            String value = cnf.getValue();
            // Values are trimmed before they are sent; a null value is passed to the sender
            // unchanged.
            if (value != null) {
                value = value.trim();
            }
            sender.setData(cnf.getKey(), value);
        }
    }

    public List<Pair<String, String>> getCompareReport() {
        return doCompare(prepareCurrent(), prepareDeployed());
    }

    public List<Pair<String, String>> doCompare(List<Pair<String, String>> currentList, List<Pair<String, String>> deployedList) {
        List<Pair<String, String>> compareList = new ArrayList<>(currentList.size());
        Map<String, String> zkListMap = new HashMap<>(deployedList.size());

        for (Pair<String, String> pair : deployedList) {
            // Stored keys are trimmed when indexed, so a current key matches a stored one that
            // differs only by surrounding spaces.
            zkListMap.put(pair.getKey().trim(), pair.getValue());
        }

        // 当前配置与已下发配置对比
        for (Pair<String, String> src : currentList) {
            // 跳过mc_selfconf_entity类型的配置
            if ("mc_selfconf_entity".equals(src.getConfigType())) {
                continue;
            }
            Pair<String, String> pair = src.copy();
            String key = pair.getKey().trim();
            String value = pair.getValue();

            // 将null转化为空字符串，避免空指针
            if (Objects.isNull(value)) {
                value = StringUtils.getEmpty();
            }

            // 情况1：zk中不存在该节点，直接新增
            String oldValue = zkListMap.remove(key);
            if (Objects.isNull(oldValue)) {
                pair.setModifyType("0");
                compareList.add(pair);
            } else if (!oldValue.trim().equals(value.trim())) {
                // 情况2：zk中存在该节点，但值跟当前值不相等，则需要修改zk中的值
                pair.setOldValue(oldValue);
                pair.setModifyType("1");
                compareList.add(pair);
            }
        }

        // 剩下的为zk的脏数据，需要删除
        for (Pair<String, String> pair : deployedList) {
            String key = pair.getKey();
            // Only stored keys still left unmatched in the map go on.
            if (!zkListMap.containsKey(key)) {
                continue;
            }
            // 集群维度配置排除的key
            if (unComparedKeys.stream().anyMatch(key::endsWith)) {
                continue;
            }
            // 情况3：zk中存在的节点，已删除，需要删除zk值的节点
            // 只有值不为空时，才需要清除
            if (StringUtils.isEmpty(zkListMap.get(key))) {
                continue;
            }
            // A removal keeps the stored value as the old value and carries an empty new value;
            // the config number is the last path segment, so "/cfg/a/b" gives "b".
            pair.setModifyType("2");
            pair.setConfigNumber(key.substring(key.lastIndexOf("/") + 1));
            pair.setOldValue(pair.getValue());
            pair.setValue(StringUtils.getEmpty());
            compareList.add(pair.copy());
        }

        return compareList;
    }

    /**
     * 获取当前最新下发配置
     */
    private List<Pair<String, String>> prepareCurrent() {

        // 获取常规导入参数配置
        DynamicObjectCollection commonConfigs = CommonConfService.get4Deploy();
        // treeNodesMap indexes tree nodes by record id, numberMap gives each id its path segment
        // name, and leaves collects the value to store for each leaf id or, for a properties file,
        // for the parent id.
        Map<String, TreeNode> treeNodesMap = new HashMap<>();
        Map<String, String> leaves = new HashMap<>();
        Map<String, String> numberMap = new HashMap<>();

        // 生成树
        String envNum = sender.getEnvNum();
        // 逻辑根节点
        String rootId = envNum + "_id";
        TreeNode root = new TreeNode(null,rootId,envNum);
        treeNodesMap.put(rootId, root);
        numberMap.put(rootId, envNum);
        for (DynamicObject commonConfig : commonConfigs) {
            String parentId = commonConfig.getString("parent");
            // Top-level records name "root_id" as their parent and are attached instead to a root
            // for this environment, whose number is the environment number.
            if (parentId.equals("root_id")) {
                parentId = rootId;
            }
            String number = commonConfig.getString("number");
            String id = commonConfig.getString("id");
            treeNodesMap.put(id, new TreeNode(parentId, id, number));
            numberMap.put(id, number);
        }

        // 获取用户配置
        Map<String, String> envInheritConfigs = parseEnvInheritConfigs(getEnvConfigs(env));
        for (DynamicObject commonConfig : commonConfigs) {
            String parentId = commonConfig.getString("parent");
            if (parentId.equals("root_id")) {
                parentId = rootId;
            }
            String value = commonConfig.getString("value");
            String id = commonConfig.getString("id");
            if (commonConfig.getBoolean("isleaf")) {
                // 用户配置优先配置值
                String envValue = value;
                Set<Map.Entry<String, String>> userConfEntries = envInheritConfigs.entrySet();
                // A matching environment entry replaces the common value even when it is empty,
                // because parseEnvInheritConfigs stores empty values as empty strings.
                for (Map.Entry<String, String> entry : userConfEntries) {
                    // 匹配变量
                    if (id.equals(entry.getKey())) {
                        envValue = entry.getValue();
                        break;
                    }
                }
                // 跳过以#开头的配置值
                if (StringUtil.isEmpty(envValue) || !envValue.startsWith("#")) {
                    // Leaves under a node whose number ends in ".properties" are folded into one
                    // value on that parent, one "number=value" line each; leaves a=1 and then b=2
                    // under "app.properties" give "a=1", then "a=1<line separator>b=2".
                    if (numberMap.get(parentId).endsWith(".properties")) {
                        // 拼接properties
                        String parentValue = leaves.get(parentId);
                        if (Objects.nonNull(parentValue)) {
                            envValue = parentValue + System.getProperty("line.separator") + numberMap.get(id) + "=" + envValue;
                        } else {
                            envValue = numberMap.get(id) + "=" + envValue;
                        }
                        leaves.put(parentId, envValue);
                    } else {
                        leaves.put(id, envValue);
                    }
                }
            }
            TreeNode treeNode = treeNodesMap.get(id);
            // Every record, leaf or not, is attached under its parent, so the tree later resolves
            // paths for both leaves and properties files.
            treeNodesMap.get(parentId).addChild(treeNode);
        }

        List<Pair<String, String>> newConfData = new ArrayList<>(leaves.size());
        for (Map.Entry<String, String> entry : leaves.entrySet()) {
            String id = entry.getKey();
            // Each id on the returned route becomes its trimmed number and is appended after the
            // sender's root path with one trailing slash removed; for example, root path "/cfg/"
            // and numbers "a", "b" give "/cfg/a/b".
            List<String> pathIds = root.getChildPath(id);
            StringBuilder path = new StringBuilder(org.apache.commons.lang3.StringUtils.removeEnd(sender.getRootPath(), "/"));
            for (String pathId : pathIds) {
                path.append('/').append(numberMap.get(pathId).trim());
            }
            Pair<String, String> pair = new Pair<>(path.toString(), entry.getValue());
            pair.setConfigNumber(numberMap.get(id));
            // 后台常规配置
            pair.setConfigType("common_conf_entity");
            newConfData.add(pair);
        }

        return newConfData;
    }

    /**
     * 获取zk中已下发配置
     */
    private List<Pair<String, String>> prepareDeployed() {
        List<Pair<String, String>> zkConfData;
        try {
            LOGGER.info(sender.getEnvSendPath() + "config");
            zkConfData = sender.getChildren(sender.getEnvSendPath() + "config");
        } catch (Exception e) {
            String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
            // zk中尚无配置节点时视为空
            if (e instanceof KeeperException.NoNodeException) {
                zkConfData = new ArrayList<>();
                LOGGER.warn(errorStack);
            } else {
                LOGGER.error(errorStack);
                // 609：获取zk中配置数据失败
                ErrorCode error = new ErrorCode(String.valueOf(609), ResManager.loadKDString("获取zk中配置数据失败", "ClusterConfigDeployer_3", "bos-mc-core", new Object[0]));
                // Any other read failure stops the comparison with error code 609 and the stack
                // trace as its detail.
                throw new KDException(error, errorStack);
            }

        }
        return zkConfData;
    }

    /**
     * Maps the id of each entry's confproperty reference to the entry's trimmed value, with null
     * or empty becoming an empty string. Entries with no reference or an empty id are skipped, and
     * a later entry with the same id overwrites an earlier one.
     */
    private Map<String, String> parseEnvInheritConfigs(DynamicObjectCollection envInheritConfigsObject) {
        HashMap<String, String> res = new HashMap<>();
        if (envInheritConfigsObject == null || envInheritConfigsObject.isEmpty()) {
            return res;
        }

        for (DynamicObject conf : envInheritConfigsObject) {
            DynamicObject confProperty = (DynamicObject)conf.get("confproperty");
            String value = conf.getString("value");
            if (Objects.isNull(confProperty)) {
                continue;
            }
            String id = confProperty.getString("id");
            if (StringUtil.isEmpty(id)) {
                continue;
            }

            value = StringUtil.isEmpty(value) ? StringUtils.getEmpty() : value.trim();
            res.put(id, value);
        }

        return res;
    }

    /**
     * 获取环境自身的配置集合，并替换其中的redis配置项
     * @param env 配置集群信息
     * @return 环境配置集合及redis相关配置
     */
    private static DynamicObjectCollection getEnvConfigs(DynamicObject env) {
        // The three redis references are optional; each one that is present goes to
        // EnvironmentService.replaceRedisConfig with its key and the entry collection, and that
        // same collection is returned.
        DynamicObjectCollection configs = env.getDynamicObjectCollection("entryentity");
        DynamicObject redisAlgo = env.getDynamicObject("redisalgo");
        DynamicObject redisCache = env.getDynamicObject("rediscache");
        DynamicObject redisSession = env.getDynamicObject("redissession");
        if (Objects.nonNull(redisAlgo)) {
            EnvironmentService.replaceRedisConfig(REDIS_ALGO_KEY, configs, redisAlgo);
        }
        if (Objects.nonNull(redisCache)) {
            EnvironmentService.replaceRedisConfig(REDIS_CACHE_KEY, configs, redisCache);
        }
        if (Objects.nonNull(redisSession)) {
            EnvironmentService.replaceRedisConfig(REDIS_SESSION_KEY, configs, redisSession);
        }
        return configs;
    }
}
