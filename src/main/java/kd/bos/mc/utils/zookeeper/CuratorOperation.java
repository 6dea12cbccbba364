/*
 * Key-based operations on ZooKeeper nodes: read, write, delete, existence check, reads with a
 * fallback, ephemeral nodes and child listing. Every method declares Exception, so callers must
 * handle client failures.
 */
package kd.bos.mc.utils.zookeeper;

import java.util.List;

import kd.bos.mc.mode.Pair;

public interface CuratorOperation {

    String getData(String key) throws Exception;

    void setData(String key, String value) throws Exception;

    void delete(String key) throws Exception;

    boolean checkExists(String key) throws Exception;

    String getDataOrDefault(String key) throws Exception;

    String getDataOrDefault(String key, String defaultValue) throws Exception;

    void createEphemeralNode(String path) throws Exception;

    List<Pair<String, String>> getChildren(String key) throws Exception;
}
