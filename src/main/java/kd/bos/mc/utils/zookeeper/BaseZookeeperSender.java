/*
 * Builds ZooKeeper node paths for one environment and reads and writes UTF-8 string data at them
 * through the Curator client held in zkClient. Subclass constructors fill envNum, zkRootPath,
 * zkUrl and zkClient. Every path helper then joins zkRootPath, envNum and a fixed segment, so
 * zkRootPath must end with "/" for the paths to join correctly. The property and variable setters
 * go through setData, which creates a missing node as a persistent one and creates its parents as
 * container nodes. createEphemeralNode instead makes nodes tied to the client session. Every
 * key-taking data method except delete rejects an empty key with a KDException of code 626.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

public abstract class BaseZookeeperSender implements CuratorOperation {

    /* 运行时 公共属性配置 */
    public static final String COMMON_PROP = "config/common/prop/";

    /* 运行时 公共自定义变量配置 */
    public static final String COMMON_VAR = "config/common/var/";

    /**
     * Zero-length array that setData writes when the value is null, so the node is still created
     * or overwritten instead of failing.
     */
    public final static byte[] EMPTY_BYTES = "".getBytes(StandardCharsets.UTF_8);

    /**
     * 环境编码
     */
    protected String envNum;

    /**
     * zk根路径, 注: 以 / 结尾
     */
    protected String zkRootPath;

    /**
     * zk 地址
     */
    protected String zkUrl;

    /**
     * Every read and write in this class goes through this client, and it stays null until a
     * subclass constructor assigns it, so no data method may run before that.
     */
    protected CuratorFramework zkClient;

    public abstract boolean isAvailable();

    public CuratorFramework getClient() {
        return zkClient;
    }

    public String runtimePath() {
        return getEnvSendPath() + "runtime/";
    }

    /**
     * 基于zookeeper后缀补齐工具
     *
     * @param str    操作对象
     * @param suffix 目标后缀
     * @return String 操作结果
     */
    public String appendSuffix(String str, String suffix) {
        return str.endsWith(suffix) ? str : (str + suffix);
    }

    /**
     * 环境地址
     *
     * @return
     */
    public String getEnvSendPath() {
        // With zkRootPath "/kd/" and envNum "dev" this yields "/kd/dev/", which is the prefix of
        // runtimePath and of both common config paths.
        return zkRootPath + envNum + "/";
    }


    /**
     * 公共属性配置路径
     * 格式: $ENV/config/common/prop/{key}
     *
     * @return String
     */
    public String getCommonPropPath() {
        // Continuing the example, this gives "/kd/dev/config/common/prop/", and setCommonPropData
        // and getCommonPropData append the key to it directly, e.g.
        // "/kd/dev/config/common/prop/x".
        return getEnvSendPath() + COMMON_PROP;
    }

    /**
     * 公共变量配置路径
     * 格式: $ENV/config/common/var/{key}
     *
     * @return String
     */
    public String getCommonVarPath() {
        return getEnvSendPath() + COMMON_VAR;
    }


    /**
     * 设置 环境公共属性
     *
     * @param key   - 属性key
     * @param value - 属性value
     */
    public void setCommonPropData(String key, String value) throws Exception {
        setData(getCommonPropPath() + key, value);
    }

    /**
     * 同步 环境公共属性
     *
     * @param key - 属性key
     */
    public void syncCommonPropData(String key) throws Exception {
        zkClient.sync().forPath(getCommonPropPath() + key);
    }

    /**
     * 获取 环境公共属性
     *
     * @param key - 属性key
     */
    public String getCommonPropData(String key) throws Exception {
        return getData(getCommonPropPath() + key);
    }

    /**
     * 设置 环境自定义变量
     *
     * @param key:   变量key
     * @param value: 变量value
     */
    public void setCommonVarData(String key, String value) throws Exception {
        setData(getCommonVarPath() + key, value);
    }

    public String getZkRootPath() {
        return zkRootPath;
    }

    public String getEnvNum() {
        return envNum;
    }

    public String getZkUrl() {
        return zkUrl;
    }

    @Override
    public String getData(String key) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("key不允许为空.", "BaseZookeeperSender_0", "bos-mc-core", new Object[0])));
        }
        // Curator throws when the node does not exist, so the empty string below is returned only
        // for a present node whose data is null.
        byte[] bytes = zkClient.getData().forPath(key);
        if (bytes != null) {
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return "";
    }

    @Override
    public void setData(String key, String value) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("key不允许为空.", "BaseZookeeperSender_0", "bos-mc-core", new Object[0])));
        }
        byte[] data = value == null ? EMPTY_BYTES : value.getBytes(StandardCharsets.UTF_8);
        // The existence check comes first because create fails on a node that already exists and
        // setData fails on one that is missing.
        if (zkClient.checkExists().forPath(key) == null) {
            zkClient.create()
                    .creatingParentContainersIfNeeded()
                    .withMode(CreateMode.PERSISTENT).forPath(key, data);
        } else {
            zkClient.setData().forPath(key, data);
        }
    }

    @Override
    public void delete(String key) throws Exception {
        if (zkClient.checkExists().forPath(key) != null) {
            // Removes the node together with its whole subtree; an absent node is skipped, so
            // deleting the same key twice is harmless.
            zkClient.delete().deletingChildrenIfNeeded().forPath(key);
        }
    }

    @Override
    public boolean checkExists(String key) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("key不允许为空.", "BaseZookeeperSender_0", "bos-mc-core", new Object[0])));
        }
        return zkClient.checkExists().forPath(key) != null;
    }

    @Override
    public String getDataOrDefault(String key) throws Exception {
        return getDataOrDefault(key, "");
    }

    @Override
    public String getDataOrDefault(String key, String defaultValue) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("key不允许为空.", "BaseZookeeperSender_0", "bos-mc-core", new Object[0])));
        }
        // Checking existence first turns a missing node into defaultValue rather than the
        // exception that getData would raise.
        if (zkClient.checkExists().forPath(key) != null) {
            byte[] bytes = zkClient.getData().forPath(key);
            if (bytes != null) {
                return new String(bytes, StandardCharsets.UTF_8);
            }
        }
        return defaultValue;
    }

    @Override
    public void createEphemeralNode(String path) throws Exception {
        // An existing node, whether ephemeral or persistent, is left as it is; a newly created
        // node is removed by ZooKeeper when this client's session ends.
        if (!checkExists(path)) {
            zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path);
        }
    }
}
