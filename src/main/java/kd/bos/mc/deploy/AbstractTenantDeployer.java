/*
 * Tenant config keys are qualified as tenantAlias.key and are then written, deleted or listed
 * under the sender's common properties. doDeploy writes each map entry through the sender,
 * doRemove deletes each key under the sender's environment path, and doAudit only logs the changed
 * keys. The tenantAlias given to the constructor is stored and returned, but these methods use the
 * alias passed to them.
 */
package kd.bos.mc.deploy;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 租户级配置下发：租户配置项以"租户编码.配置项"作为公共配置下发
 */
public abstract class AbstractTenantDeployer extends AbstractMcDeployer {

    private static final Logger LOGGER = LoggerBuilder.getLogger(AbstractTenantDeployer.class);

    private final McDeploySender sender;

    private final String tenantAlias;

    public AbstractTenantDeployer(McDeploySender sender, String tenantAlias) {
        this.sender = sender;
        this.tenantAlias = tenantAlias;
    }

    public McDeploySender getSender() {
        return sender;
    }

    public String getTenantAlias() {
        return tenantAlias;
    }

    @Override
    public String doReport() {
        // Tenant deployers report nothing unless a subclass overrides this.
        return StringUtils.getEmpty();
    }

    public List<String> getTenantConfigKeys(String tenantAlias, String... keys) {
        List<String> tenantKeys = new ArrayList<>(keys.length);
        for (String key : keys) {
            // Alias t1 and key a.b give COMMON_PROP followed by t1.a.b.
            tenantKeys.add(McDeploySender.COMMON_PROP + tenantKey(tenantAlias, key));
        }
        return tenantKeys;
    }

    public void doDeploy(String tenantAlias, Map<String, String> configMap) throws Exception {
        for (Map.Entry<String, String> entry : configMap.entrySet()) {
            sender.setCommonPropData(tenantKey(tenantAlias, entry.getKey()), entry.getValue());
        }
    }

    public void doRemove(String tenantAlias, Set<String> keys) throws Exception {
        for (String key : keys) {
            // A key that already starts with COMMON_PROP is used as it is, so keys from
            // getTenantConfigKeys are not prefixed twice; any other key is qualified with the
            // alias first.
            sender.delete(sender.getEnvSendPath() + (key.startsWith(McDeploySender.COMMON_PROP) ? key
                    : McDeploySender.COMMON_PROP + tenantKey(tenantAlias, key)));
        }
    }

    public void doAudit(String tenantAlias, Set<String> keys) {
        // An empty set writes no log line.
        if (!keys.isEmpty()) {
            LOGGER.info(String.format("Tenant[%s] config changed: %s", tenantAlias, String.join(",", keys)));
        }
    }

    private static String tenantKey(String tenantAlias, String key) {
        return tenantAlias + "." + key;
    }
}
