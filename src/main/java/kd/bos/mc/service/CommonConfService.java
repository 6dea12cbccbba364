/*
 * Reads the environment's common configuration items from common_conf_entity. A single item is
 * looked up by key, with encrypted values decoded and missing or blank values replaced by the
 * caller's default. The deploy query returns every item that has a parent, in id order.
 * listDeployNodePaths then walks parent links upward to build a slash-joined path for each leaf.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 环境公共配置项
 */
public class CommonConfService {

    private static final String ENTITY = "common_conf_entity";

    /**
     * 按配置项编码取值，无此配置项时返回空
     */
    public static String getValueByNumber(String key) {
        return getValueByNumber(key, null);
    }

    /**
     * 按配置项编码取值（加密的配置项返回解密值），无此配置项或值为空时返回默认值
     */
    public static String getValueByNumber(String key, String defaultValue) {
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(ENTITY, "key,value,isencrypt",
                new QFilter[] {new QFilter("key", "=", key)});
        // A blank value is treated the same as a missing item, so a stored empty string can never
        // override the default.
        if (conf == null || conf.getString("value") == null || conf.getString("value").isEmpty()) {
            return defaultValue;
        }
        String value = conf.getString("value");
        // Emptiness is judged on the stored text before decoding. Only items flagged isencrypt are
        // passed to Encrypters.decode.
        return conf.getBoolean("isencrypt") ? Encrypters.decode(value) : value;
    }

    /**
     * 下发的配置树：顶层节点的父节点为 root_id
     */
    public static DynamicObjectCollection get4Deploy() {
        return QueryServiceHelper.query(ENTITY, "id,parent,number,value,isleaf",
                new QFilter[] {new QFilter("parent", "is not null", null)}, "id");
    }

    /**
     * 各叶子配置项在环境下的路径，如 config/common/prop/x
     */
    public static List<String> listDeployNodePaths() {
        DynamicObjectCollection confs = get4Deploy();
        // Ids are keyed as strings, because parent links are compared through getString as well.
        Map<String, DynamicObject> byId = new HashMap<>(confs.size());
        for (DynamicObject conf : confs) {
            byId.put(conf.getString("id"), conf);
        }
        List<String> paths = new ArrayList<>();
        for (DynamicObject conf : confs) {
            if (!conf.getBoolean("isleaf")) {
                continue;
            }
            // Each number is trimmed at every level, so stray spaces never end up in a path
            // segment.
            StringBuilder path = new StringBuilder(conf.getString("number").trim());
            // The walk stops at the first parent missing from the query, the root, which the query
            // leaves out. For example, leaf x under prop, common and config gives
            // config/common/prop/x. Parent links must not form a cycle, or this loop never ends.
            for (DynamicObject p = byId.get(conf.getString("parent")); p != null; p = byId.get(p.getString("parent"))) {
                path.insert(0, p.getString("number").trim() + "/");
            }
            paths.add(path.toString());
        }
        return paths;
    }
}
