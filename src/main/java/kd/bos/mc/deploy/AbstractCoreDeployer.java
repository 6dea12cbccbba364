/*
 * Holds the sender shared by core configuration deployers and gives them two helpers: one writes
 * common property values through the sender, the other asks the sender to reload named common
 * properties. The inherited hooks do nothing here: they return no custom keys and an empty report.
 */
package kd.bos.mc.deploy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.util.StringUtils;

/**
 * 公共配置集合，
 *
 */
public class AbstractCoreDeployer extends AbstractMcDeployer {

    private McDeploySender sender;

    public AbstractCoreDeployer(McDeploySender sender) {
        this.sender = sender;
    }

    public McDeploySender getSender() {
        return sender;
    }

    @Override
    public Set<String> initCustomKeys() {
        return new HashSet<>();
    }

    @Override
    public void doDeploy() throws Exception {

    }

    @Override
    public String doReport() {
        return StringUtils.getEmpty();
    }

    /**
     * 下发单一公共配置值
     */
    void doDeploy(String key, String value) throws Exception {
        doDeploy(Collections.singletonMap(key, value));
    }

    /**
     * 批量下发公共配置值
     */
    void doDeploy(Map<String, String> configMap) throws Exception {
        // Each entry is sent separately, in map iteration order; if the sender throws, the loop
        // stops and the entries before it stay written.
        for (Map.Entry<String, String> entry : configMap.entrySet()) {
            sender.setCommonPropData(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 批量通知重新加载公共配置
     */
    void doSync(Set<String> keys) throws Exception {
        for (String key : keys) {
            sender.syncCommonPropData(key);
        }
    }
}
