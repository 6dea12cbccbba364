/*
 * Runs tenant-level deployer classes once for each tenant of the current cluster. setTenantIds
 * records the wanted ids and, on first use, looks up each tenant's billno in mc_tenants, limited
 * to the sender's environment id. call then builds a new instance from the sender and that billno
 * for every listed class and every loaded tenant. Tenant ids must be set before initCustomKeys or
 * doDeploy, because with no loaded tenants no deployer is created.
 */
package kd.bos.mc.deploy;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 多数据中心部署类
 *
 */
public class BaseTenantDeployer extends AbstractMcDeployer {

    private McDeploySender sender;

    private Set<Long> tenantIds = new HashSet<>();

    private Map<Long, String> tenantInfo = new HashMap<>();

    private static final List<String> SERVICE_LIST = new ArrayList<>();

    static {
        SERVICE_LIST.add("kd.bos.mc.deploy.TenantDbConfigDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.VectorDbDeployer");
    }

    public McDeploySender getSender() {
        return sender;
    }

    public BaseTenantDeployer(McDeploySender sender) {
        this.sender = sender;
    }

    public void setTenantIds(Set<Long> tenantIds) {
        this.tenantIds = tenantIds;
        // The billno map is filled only while it is empty, so a second call replaces the id set
        // but keeps the tenants loaded by the first call.
        if (tenantInfo.isEmpty()) {
            setTenantInfo();
        }
    }

    public void setTenantInfo() {
        DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants",
                "id,billno",
                new QFilter[]{new QFilter("cluster", "=", Long.valueOf(sender.getEnvId())), new QFilter("id", "in", tenantIds)});
        for (DynamicObject tenant : tenants) {
            tenantInfo.put(tenant.getLong("id"), tenant.getString("billno"));
        }
    }

    @Override
    public Set<String> initCustomKeys() {
        Set<String> keys = new HashSet<>();
        call(deployer -> keys.addAll(deployer.initCustomKeys()));
        return keys;
    }

    @Override
    public void doDeploy() throws Exception {
        call(AbstractMcDeployer::doDeploy);
    }

    @Override
    public String doReport() {
        return StringUtils.getEmpty();
    }

    private static final Logger LOGGER = LoggerBuilder.getLogger(BaseTenantDeployer.class);

    void call(McDeployHandler handler) {
        for (String className : SERVICE_LIST) {
            try {
                // A failure stops the current class for its remaining tenants, but the next class
                // is still tried.
                call(className, handler);
            } catch (Exception e) {
                LOGGER.info(String.format("Invoke %s failed: %s", className, e.getMessage()));
            }
        }
    }

    void call(String className, McDeployHandler handler) throws Exception {
        Class<?> clazz = Class.forName(className);
        for (Map.Entry<Long, String> entry : tenantInfo.entrySet()) {
            // Each class needs a public constructor that takes a McDeploySender and a String
            // billno, and it must extend AbstractTenantDeployer.
            Constructor<?> constructor = clazz.getConstructor(McDeploySender.class, String.class);
            AbstractTenantDeployer deployer = (AbstractTenantDeployer) constructor.newInstance(sender, entry.getValue());
            handler.handle(deployer);
        }
    }
}
