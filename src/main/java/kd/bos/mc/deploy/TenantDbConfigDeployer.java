/*
 * Publishes a tenant's configuration entries through the inherited deploy operations, taking
 * values either from a page-supplied collection or from the stored tenant configuration loaded by
 * TenantService. If setPageConfigMap was called before doDeploy, the page values are deployed.
 * Stored keys the page lacks are then removed, and keys whose page and stored values differ go to
 * doAudit. initCustomKeys reports the stored configuration's keys through getTenantConfigKeys.
 */
package kd.bos.mc.deploy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.TenantService;

public class TenantDbConfigDeployer extends AbstractTenantDeployer
{
	/**
	 * 页面需要发版的配置, 未设置时使用DB中的配置发版
	 */
	private Map<String, String> pageConfigMap;
	
	protected static final String CONF_KEY = "key";

	protected static final String CONF_VALUE = "value";

	public TenantDbConfigDeployer(McDeploySender sender, String tenantAlias) {
		super(sender, tenantAlias);
	}
	
	/**
	 * 设置页面需要发版的配置
	 * @param tenantConf 页面配置项
	 */
	public void setPageConfigMap(DynamicObjectCollection tenantConf) {
		// toConfigMap builds a new map, so doDeploy compares against the values captured here.
		// Calling this again replaces them.
		this.pageConfigMap = toConfigMap(tenantConf);
	}

	@Override
	public Set<String> initCustomKeys() {
		String tenantAlias = getTenantAlias();
		DynamicObjectCollection cfs = TenantService.loadTenantConfig(tenantAlias);
		List<String> keys = getTenantConfigKeys(tenantAlias,
				cfs.stream().map(cf -> cf.getString(CONF_KEY)).toArray(String[]::new));
		return new HashSet<>(keys);
	}

	@Override
	public void doDeploy() throws Exception {
		String tenantAlias = getTenantAlias();
		Map<String, String> dbConfigMap = toConfigMap(TenantService.loadTenantConfig(tenantAlias));
		
		//页面未设置配置时直接发版DB配置
		if (Objects.isNull(pageConfigMap)) {
			doDeploy(tenantAlias, dbConfigMap);
			return;
		}
		
		/*
		 * 页面已设置配置
		 * 发版+删除+审计(更新项)
		 */
		doDeploy(tenantAlias, pageConfigMap);
		// Example: stored keys {a, b} and page keys {a, c} give removeKeys {b}.
		Set<String> removeKeys = dbConfigMap.keySet().stream().filter(k -> !pageConfigMap.containsKey(k)).collect(Collectors.toSet());
		//页面中不存在的配置项，删除发版配置
		doRemove(tenantAlias, removeKeys);
		//比较
		Set<String> allKeys = new HashSet<>(pageConfigMap.keySet());
		allKeys.addAll(dbConfigMap.keySet());
		Set<String> auditKeys = new HashSet<>(allKeys.size());
		for (String k : allKeys) {
			//页面配置与DB配置值相同则不进行审计
			if (Objects.equals(pageConfigMap.get(k), dbConfigMap.get(k)))
				continue;
			//值不同的配置项进行审计
			auditKeys.add(k);
		}
		doAudit(tenantAlias, auditKeys);
	}
	
	private static Map<String, String> toConfigMap(DynamicObjectCollection cfs) {
		Map<String, String> configMap = new HashMap<>(cfs.size());
		for (DynamicObject cf : cfs) {
			// When keys repeat, the last entry's value wins.
			configMap.put(cf.getString(CONF_KEY), cf.getString(CONF_VALUE));
		}
		return configMap;
	}

}
