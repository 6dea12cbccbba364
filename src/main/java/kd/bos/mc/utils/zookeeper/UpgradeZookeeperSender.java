/*
 * Keeps one process-wide sender bound to the instance's own configuration ZooKeeper and uses it to
 * mark upgrade and validation tasks with ephemeral nodes. The single instance is created on the
 * first getInstance call. It reads the configUrl system property and asks ZKFactory for the client
 * and the root path. All upgrade nodes live under the root plus "runtime/__mc__/upgrade/", split
 * into signal, cancel and validate branches keyed by a numeric id, and these paths do not include
 * the environment number. The create and delete helpers wrap any failure in a KDException of code
 * 609 whose message carries the id, while the check helpers log failures and return false.
 * getUpgradeIds lists the ids currently under the signal branch.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.Pair;
import kd.bos.zk.ZKFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 基于当前实例 configUrl 的升级节点发送器
 *
 */
public class UpgradeZookeeperSender extends BaseZookeeperSender {

    private final static Logger LOGGER = LoggerBuilder.getLogger(UpgradeZookeeperSender.class);

    /**
     * The JVM initialises this holder only when getInstance first reads it, so the sender is
     * created lazily and exactly once, even with concurrent callers.
     */
    private static class SingletonHolder {
        static UpgradeZookeeperSender sender = new UpgradeZookeeperSender();
    }

    public static UpgradeZookeeperSender getInstance() {
        return UpgradeZookeeperSender.SingletonHolder.sender;
    }

    private UpgradeZookeeperSender() {
        this.envNum = Instance.getClusterName();
        // Both the client and the root path are derived from this one property.
        this.zkUrl = System.getProperty("configUrl");
        this.zkClient = ZKFactory.getZKClient(zkUrl);
        this.zkRootPath = ZKFactory.getZkRootPath(zkUrl);
    }

    @Override
    public boolean isAvailable() {
        // Returns true without contacting the server.
        return true;
    }

    @Override
    public String getDataOrDefault(String key) throws Exception {
        // Both default-value reads are refused with UnsupportedOperationException, so code using
        // this sender reads through getData or checkExists instead.
        throw new UnsupportedOperationException("empty impl");
    }

    @Override
    public String getDataOrDefault(String key, String defaultValue) throws Exception {
        throw new UnsupportedOperationException("empty impl");
    }

    @Override
    public List<Pair<String, String>> getChildren(String key) throws Exception {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("key不允许为空.", "UpgradeZookeeperSender_0", "bos-mc-core", new Object[0])));
        }
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        List<Pair<String, String>> result = new LinkedList<>();
        List<String> children = zkClient.getChildren().forPath(key);
        // This is the same leaf walk as in the default sender. A trailing slash on the key is
        // dropped first; childless nodes then yield (path, UTF-8 data) pairs, and inner nodes
        // yield none.
        if (children == null || children.isEmpty()) {
            String data = "";
            byte[] bytes = zkClient.getData().forPath(key);
            if (bytes != null) {
                data = new String(bytes, StandardCharsets.UTF_8);
            }
            result.add(new Pair<>(key, data));
        } else {
            for (String child : children) {
                result.addAll(this.getChildren(key + "/" + child));
            }
        }
        return result;
    }

    public List<String> getChildrenPath(String key) {
        if (StringUtils.isEmpty(key)) {
            throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("key不允许为空.", "UpgradeZookeeperSender_0", "bos-mc-core", new Object[0])));
        }
        if (key.endsWith("/")) {
            key = key.substring(0, key.length() - 1);
        }
        List<String> result = new ArrayList<>();
        try {
            // Lists direct children only, each prefixed with the trimmed key. For example, key
            // ".../signal/" with children 7 and 9 gives ".../signal/7" and ".../signal/9".
            for (String p : zkClient.getChildren().forPath(key)) {
                result.add(key + "/" + p);
            }
        } catch (Exception e) {
            // A missing parent or a failed call is logged at info level and yields an empty list
            // instead of an exception.
            LOGGER.info(String.format(ResManager.loadKDString("获取%s子路径信息异常.", "UpgradeZookeeperSender_1", "bos-mc-core", new Object[0]), key));
        }
        return result;
    }

    public Set<Long> getUpgradeIds(){
        List<String> childrenPath = getChildrenPath(getSignalParentPath());
        Set<Long> result = new HashSet<>(8);
        for (String s : childrenPath) {
            // The id is the text after the last "/", so ".../signal/42" gives 42. A child name
            // that is not a decimal long makes Long.parseLong throw NumberFormatException.
            String upgradeIdStr = s.substring(s.lastIndexOf('/') + 1);
            if (StringUtils.isNotEmpty(upgradeIdStr)) {
                result.add(Long.parseLong(upgradeIdStr));
            }
        }
        return result;
    }

    public void createCancelEphemeralNode(long updateId) {
        try {
            // The cancel node is ephemeral, so it disappears when this sender's session ends even
            // if delCancelEphemeralNode is never called.
            createEphemeralNode(getCancelPath(updateId));
        }catch (Exception e){
            throw new KDException(new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString("升级解锁[updateId: %d]zk创建cancel子节点异常.", "UpgradeZookeeperSender_2", "bos-mc-core", new Object[0]), updateId)));
        }
    }

    public void createSignalEphemeralNode(long updateId) {
        try {
            createEphemeralNode(getSignalPath(updateId));
        }catch (Exception e){
            throw new KDException(new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString("升级[updateId: %d]zk创建signal子节点异常.", "UpgradeZookeeperSender_3", "bos-mc-core", new Object[0]), updateId)));
        }
    }

    public void createValidateEphemeralNode(long taskId) {
        try {
            createEphemeralNode(getValidatePath(taskId));
        }catch (Exception e){
            throw new KDException(new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString("升级[taskId: %d]zk创建validate子节点异常.", "UpgradeZookeeperSender_4", "bos-mc-core", new Object[0]), taskId)));
        }
    }

    public void delCancelEphemeralNode(long updateId) {
        try {
            // delete skips an absent node, so removing an id that was never created completes
            // without error.
            delete(getCancelPath(updateId));
        }catch (Exception e){
            throw new KDException(new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString("升级解锁[updateId: %d]zk删除cancel子节点异常.", "UpgradeZookeeperSender_5", "bos-mc-core", new Object[0]), updateId)));
        }
    }

    public void delSignalEphemeralNode(long updateId) {
        try {
            delete(getSignalPath(updateId));
        }catch (Exception e){
            throw new KDException(new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString("升级[updateId: %d]zk删除signal子节点异常.", "UpgradeZookeeperSender_6", "bos-mc-core", new Object[0]), updateId)));
        }
    }

    public void delValidateEphemeralNode(long taskId) {
        try {
            delete(getValidatePath(taskId));
        }catch (Exception e){
            throw new KDException(new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString("升级[taskId: %d]zk删除validate子节点异常.", "UpgradeZookeeperSender_7", "bos-mc-core", new Object[0]), taskId)));
        }
    }

    private String getPath() {
        // With a root of "/kd/" this is "/kd/runtime/__mc__/upgrade/", and getSignalPath(42)
        // becomes "/kd/runtime/__mc__/upgrade/signal/42". The root is used exactly as ZKFactory
        // returned it, so it must end with "/" for the join to work.
        return getZkRootPath() + "runtime/__mc__/upgrade/";
    }

    public String getSignalPath(long updateId) {
        return getPath() + "signal/" + updateId;
    }

    public String getValidatePath(long taskId) {
        return getPath() + "validate/" + taskId;
    }

    public String getCancelPath(long updateId) {
        return getPath() + "cancel/" + updateId;
    }

    /**
     * The parent paths omit the trailing slash and are the prefixes of the matching id paths;
     * getUpgradeIds lists the children of the signal parent.
     */
    public String getSignalParentPath() {
        return getPath() + "signal";
    }

    public String getValidateParentPath() {
        return getPath() + "validate";
    }

    public String getCancelParentPath() {
        return getPath() + "cancel";
    }

    /**
     * Any failure, including a lost connection, is logged and reported as false, so a false result
     * does not prove that the signal node is absent.
     */
    public boolean checkSignalExists(long updateId) {
        try {
            String signalPath = getSignalPath(updateId);
            if (StringUtils.isEmpty(signalPath)) {
                throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("key不允许为空.", "UpgradeZookeeperSender_0", "bos-mc-core", new Object[0])));
            }
            return zkClient.checkExists().forPath(signalPath) != null;
        } catch (Exception ex) {
            LOGGER.error("checkSignalExists error", ex);
            return false;
        }
    }

    public boolean checkValidateExists(long taskId) {
        try {
            String validatePath = getValidatePath(taskId);
            if (StringUtils.isEmpty(validatePath)) {
                throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("key不允许为空.", "UpgradeZookeeperSender_0", "bos-mc-core", new Object[0])));
            }
            return zkClient.checkExists().forPath(validatePath) != null;
        } catch (Exception ex) {
            LOGGER.error("checkValidateExists error", ex);
            return false;
        }
    }

    /**
     * Follows the same rule as checkSignalExists: an error while checking the cancel node is
     * reported as absent.
     */
    public boolean checkCancelExists(long updateId) {
        try {
            String cancelPath = getCancelPath(updateId);
            if (StringUtils.isEmpty(cancelPath)) {
                throw new KDException(new ErrorCode(String.valueOf(626), ResManager.loadKDString("key不允许为空.", "UpgradeZookeeperSender_0", "bos-mc-core", new Object[0])));
            }
            return zkClient.checkExists().forPath(cancelPath) != null;
        } catch (Exception ex) {
            LOGGER.error("checkCancelExists error", ex);
            return false;
        }
    }

}
