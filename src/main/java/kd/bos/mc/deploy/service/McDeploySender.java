/*
 * Wraps one McDeployService for an environment and builds the key paths under which configuration
 * is written. The public constructor creates the ZooKeeper implementation through create(envId),
 * which calls initialize before returning. A path is the root path, the environment number and
 * "/", followed by a section such as runtime/ or the common prop and var folders. The data methods
 * pass these full keys straight to the service.
 */
package kd.bos.mc.deploy.service;

import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.mode.Pair;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.curator.framework.CuratorFramework;

/**
 * 配置发送器
 */
public class McDeploySender
{

	private McDeployService deployService;

	private McDeploySender()
	{

	}

	public McDeploySender(long envId)
	{
		// Any failure in initialize propagates out of this constructor, so a sender never holds an
		// uninitialized service.
		deployService = create(envId);
	}

	public static McDeployService create(long envId)
	{
		return create(envId, McDeployType.ZOOKEEPER);
	}

	public static McDeployService create(long envId, McDeployType type)
	{
		McDeployService deployService;
		// Any type other than NACOS, including null, selects the ZooKeeper implementation.
		if (McDeployType.NACOS == type)
		{
			deployService = new McDeployServiceNacosImpl(envId);
		}
		else
		{
			deployService = new McDeployServiceZKImpl(envId);
		}
		deployService.initialize();
		return deployService;
	}

	public CuratorFramework getClient()
	{
		// Only the ZooKeeper implementation exposes a Curator client; for any other service this
		// returns null.
		if (deployService instanceof McDeployServiceZKImpl)
		{
			return ((McDeployServiceZKImpl) deployService).getClient();
		}
		return null;
	}

	public long getEnvId()
	{
		return deployService.getEnv().getLong("id");
	}

	public String getEnvNum()
	{
		return deployService.getEnv().getString("number");
	}

	public String runtimePath()
	{
		return getEnvSendPath() + "runtime/";
	}

	public String getCommonPropPath()
	{
		return getEnvSendPath() + COMMON_PROP;
	}

	public String getCommonVarPath()
	{
		return getEnvSendPath() + COMMON_VAR;
	}

	public void syncCommonPropData(String key) throws Exception
	{
		CuratorFramework client = getClient();
		// A ZooKeeper sync brings the connected server up to date before a later read of that
		// path. It needs the Curator client, so other services are rejected here.
		if (Objects.isNull(client))
		{
			throw new Exception(ResManager.loadKDString("当前仅ZooKeeper配置中心支持该方法。", "McDeploySender_0", "bos-mc-core"));
		}
		client.sync().forPath(getCommonPropPath() + key);
	}

	public String getCommonPropData(String key) throws Exception
	{
		return getData(getCommonPropPath() + key);
	}

	public void setCommonPropData(String key, String data) throws Exception
	{
		setData(getCommonPropPath() + key, data);
	}

	public void setCommonVarData(String key, String data) throws Exception
	{
		setData(getCommonVarPath() + key, data);
	}

	public String getData(String key) throws Exception
	{
		return deployService.getData(key);
	}

	public String getDataOrDefault(String key) throws Exception
	{
		return deployService.getDataOrDefault(key);
	}

	public List<Pair<String, String>> getChildren(String key) throws Exception
	{
		return deployService.getChildren(key);
	}

	public void setData(String key, String data) throws Exception
	{
		deployService.setData(key, data);
	}

	public void delete(String key) throws Exception
	{
		deployService.delete(key);
	}

	// "config/common/prop/"
	public final static String COMMON_PROP = "config/common/prop/";
	// "config/common/var/"
	public final static String COMMON_VAR = "config/common/var/";

	public String getEnvSendPath()
	{
		// Example: root "/cfg/" and environment number "dev" give "/cfg/dev/", and
		// getCommonPropPath then yields "/cfg/dev/config/common/prop/". The root path comes
		// with its trailing separator.
		return getRootPath() + getEnvNum() + "/";
	}

	public String getRootPath()
	{
		return deployService.getRootPath();
	}

	private static boolean nacosConfigured(long envId)
	{
		DynamicObject env = QueryServiceHelper.queryOne("mc_environment_entity", "id,nacos", new QFilter[]{new QFilter("id", "=", envId)});
		return 0L != env.getLong("nacos");
	}

	enum McDeployType
	{
		ZOOKEEPER,
		NACOS
	}

}
