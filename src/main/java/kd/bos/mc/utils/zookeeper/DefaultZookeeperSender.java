/*
 * Builds a sender for a platform environment from its id, from explicit settings, or from an
 * environment record, then validates the settings and connects. Each constructor sets envNum,
 * zkUrl and a slash-terminated zkRootPath, then runs paramsCheck. Only after that does it get a
 * client from ZooKeeperFactory, so bad or unreachable settings throw before any client exists.
 * paramsCheck ends by calling isAvailable, which probes zkUrl with ZookeeperTester. getChildren
 * walks a subtree recursively and returns only its leaves with their data.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.MCAddress;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.util.StringUtils;

/**
 * 默认实现是走平台zk的设计, 平台zk路径规范 zkrootpath/{env_key}
 *
 * @see #getEnvSendPath()
 */
public class DefaultZookeeperSender extends BaseZookeeperSender {

    /* 环境ID */
    private final long envId;

    /**
     * @param envId - 环境ID
     */
    public DefaultZookeeperSender(long envId) {
        this.envId = envId;
        this.envNum = EnvironmentService.getEnvNumber(envId);
        this.zkUrl = EnvironmentService.getZKUrl(envId);
        // appendSuffix adds "/" only when it is missing, so a stored root of "/kd" or "/kd/" both
        // become "/kd/".
        this.zkRootPath = appendSuffix(EnvironmentService.getZKRootPath(envId), "/");
        this.paramsCheck();
        this.zkClient = ZooKeeperFactory.getZKClient(zkUrl);
    }

    /**
     * 带zk参数的发送器
     *
     * @param envNum
     * @param zkUrl
     * @param zkRootPath
     */

    public DefaultZookeeperSender(String envNum, String zkUrl, String zkRootPath) {
        this.envNum = envNum;
        this.envId = EnvironmentService.getEnvironmentId(envNum);
        this.zkUrl = zkUrl;
        this.zkRootPath = appendSuffix(zkRootPath, "/");
        this.paramsCheck();
        this.zkClient = ZooKeeperFactory.getZKClient(zkUrl);
    }

    /**
     * @param env - 环境配置参数
     */
    public DefaultZookeeperSender(DynamicObject env) {
        this.envNum = env.getString("number");
        this.envId = env.getLong("id");
        String zkUrl = env.getString("zkurl");
        String zkRootPath = env.getString("zkrootpath");
        String zkUsername = env.getString("zkusername");
        String zkPassword = env.getString("zkpassword");

        /* 去掉根路径末尾的 /, 拼接认证地址时再补上 */
        if (zkRootPath.endsWith("/")) {
            zkRootPath = zkRootPath.substring(0, zkRootPath.length() - 1);
        }
        // From here the local zkRootPath lacks the trailing slash while the field has it; for
        // example, "/kd/" gives local "/kd" and field "/kd/".
        this.zkRootPath = appendSuffix(zkRootPath, "/");

        if (StringUtils.isNotEmpty(zkUsername) && StringUtils.isNotEmpty(zkPassword)) {
            // When both credentials are present, the URL gains the root and a query: "host:2181"
            // with root "/kd" becomes "host:2181/kd/?user=u&password=" followed by the decoded
            // password. Otherwise zkUrl stays as stored.
            zkUrl += zkRootPath + "/?user=" + zkUsername + "&password=" + Encrypters.decode(zkPassword);
        }
        this.zkUrl = zkUrl;
        this.paramsCheck();
        this.zkClient = ZooKeeperFactory.getZKClient(zkUrl);
    }

    /**
     * 递归获取 key 下所有叶子节点的路径及数据
     */
    @Override
    public List<Pair<String, String>> getChildren(String key) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("key不允许为空.", "DefaultZookeeperSender_0", "bos-mc-core", new Object[0])));
        }
        if (key.endsWith("/")) {
            // Dropping one trailing slash keeps the child paths built below from containing "//",
            // which ZooKeeper rejects.
            key = key.substring(0, key.length() - 1);
        }
        List<Pair<String, String>> result = new LinkedList<>();
        List<String> children = zkClient.getChildren().forPath(key);
        // A node without children counts as a leaf: its own path and UTF-8 data become one pair,
        // with StringUtils.getEmpty() used when the data is null.
        if (children == null || children.isEmpty()) {
            String data = StringUtils.getEmpty();
            byte[] bytes = zkClient.getData().forPath(key);
            if (bytes != null) {
                data = new String(bytes, StandardCharsets.UTF_8);
            }
            result.add(new Pair<>(key, data));
        } else {
            // Inner nodes add no pair of their own. For example, /a with children b and c, where b
            // has child d, yields pairs for /a/b/d and /a/c, in the order the children were
            // listed.
            for (String child : children) {
                result.addAll(this.getChildren(key + "/" + child));
            }
        }
        return result;
    }

    public long getEnvId() {
        return envId;
    }

    private void paramsCheck() {
        // zkRootPath is only tested for null here, so an empty root passes this check.
        if (StringUtils.isEmpty(zkUrl)
                || zkRootPath == null
                || StringUtils.isEmpty(envNum)
        ) {
            throw new KDException(new ErrorCode(String.valueOf(601), ResManager.loadKDString("配置ZK地址、配置ZK根路径和环境编码不允许为空", "DefaultZookeeperSender_1", "bos-mc-core", new Object[0])));
        }

        try {
            // Only the text before the first "/" is handed to MCAddress.convert, so
            // "host:2181/kd/?user=u" is checked as "host:2181". Any failure in parsing or in the
            // socket check becomes the same code-601 error.
            List<MCAddress> addressList = MCAddress.convert(zkUrl.split("/")[0]);
            MCAddress.checkValidSocket(addressList);
        } catch (Exception e) {
            throw new KDException(new ErrorCode(String.valueOf(601), ResManager.loadKDString("配置ZK地址格式错误(ip:port)或集群不可用", "DefaultZookeeperSender_2", "bos-mc-core", new Object[0])));
        }
        // Passing the socket check is not enough; ZookeeperTester must also report the URL usable.
        if (!isAvailable()) {
            throw new KDException(new ErrorCode(String.valueOf(601), ResManager.loadKDString("zookeeper服务不可用", "DefaultZookeeperSender_3", "bos-mc-core", new Object[0])));
        }
    }

    /**
     * 检测zk设置是否可用
     *
     * @return boolean - true 可用, false 不可用
     */
    @Override
    public boolean isAvailable() {
        return new ZookeeperTester(zkUrl).test();
    }
}
