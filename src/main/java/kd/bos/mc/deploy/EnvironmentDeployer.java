/*
 * Publishes a whole environment by running child deployers that share one sender bound to the
 * environment id. The constructor builds the children in a fixed order: base core info, base
 * tenant info (given every tenant id of the environment), then cluster config. doDeploy clears
 * metadata and deploy caches, then runs each child, recording failure messages instead of
 * stopping. doReport merges the children's non-empty reports with those recorded messages.
 */
package kd.bos.mc.deploy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.mc.cache.DeployCacheManager;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.TenantService;
import kd.bos.util.StringUtils;

/**
 * 发布-环境信息
 */
public class EnvironmentDeployer extends AbstractMcDeployer {

    private DynamicObject env;
    private McDeploySender sender;
    private List<AbstractMcDeployer> deployers = new ArrayList<>(4);
    /**
     * Failure messages collected by doDeploy and appended to the report. The list is not cleared
     * between calls.
     */
    private List<String> errors = new ArrayList<>(4);

    public EnvironmentDeployer(DynamicObject env) {
        this.env = env;
        sender = new McDeploySender(env.getLong("id"));
        initDeployers();
    }

    private void initDeployers() {

        /*
         * 发布-基础信息
         */
        BaseCoreDeployer baseCoreDeployer = new BaseCoreDeployer(sender);
        deployers.add(baseCoreDeployer);
        /*
         * 发布-租户信息
         */

        BaseTenantDeployer baseTenantDeployer = new BaseTenantDeployer(sender);
        List<Long> tenantIds = TenantService.getTenantIds(sender.getEnvId());
        // The ids are copied into a HashSet, so any duplicate tenant ids are dropped.
        baseTenantDeployer.setTenantIds(new HashSet<>(tenantIds));
        deployers.add(baseTenantDeployer);
        /*
         * 集群级别配置
         */
        ClusterConfigDeployer clusterConfigDeployer = new ClusterConfigDeployer(sender, env);
        // At this point the list holds only the base core and base tenant deployers, so only their
        // custom keys are excluded from the cluster comparison.
        clusterConfigDeployer.setUnComparedKeys(initCustomKeys());
        deployers.add(clusterConfigDeployer);
    }

    /**
     * Returns the compare report of the first ClusterConfigDeployer in the list, or an empty list
     * if there is none.
     */
    public List<Pair<String, String>> getCompareList() {
        for (AbstractMcDeployer deployer : deployers) {
            if (deployer instanceof ClusterConfigDeployer) {
                return ((ClusterConfigDeployer) deployer).getCompareReport();
            }
        }
        return new ArrayList<>();
    }

    @Override
    public Set<String> initCustomKeys() {
        Set<String> customKeys = new HashSet<>();
        for (AbstractMcDeployer deployer : deployers) {
            customKeys.addAll(deployer.initCustomKeys());
        }
        return customKeys;
    }

    @Override
    public void doDeploy() {
        // Local cached types for these two entities and the deploy cache are cleared before any
        // child runs.
        EntityMetadataCache.removeDataEntityTypeLocalCache("mc_dbconnection_entity");
        EntityMetadataCache.removeDataEntityTypeLocalCache("mc_datacenter_entity");
        DeployCacheManager.clearCache();
        for (AbstractMcDeployer deployer : deployers) {
            try {
                deployer.doDeploy();
            } catch (Exception e) {
                errors.add(e.getMessage());
            }
        }
    }

    @Override
    public String doReport() {
        List<String> reports = new ArrayList<>();
        for (AbstractMcDeployer deployer : deployers) {
            String rep = deployer.doReport();
            if (StringUtils.isNotEmpty(rep))
                reports.add(rep);
        }
        reports.addAll(errors);
        return doReport(reports);
    }

}
