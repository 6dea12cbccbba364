/*
 * Stores configuration for one environment in ZooKeeper through a Curator client. initialize must
 * run first: it loads the environment record, derives the connection url and a root path ending in
 * "/", validates both and opens the client. Every data method then uses that client. Reads decode
 * node bytes as UTF-8, writes create missing persistent nodes along with their parent containers,
 * and deletes remove whole subtrees.
 */
package kd.bos.mc.deploy.service;

import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.MCAddress;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.zookeeper.ZooKeeperFactory;
import kd.bos.mc.utils.zookeeper.ZookeeperTester;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;

/**
 * ZooKeeper服务
 */
public class McDeployServiceZKImpl implements McDeployService
{
	protected long envId;
	protected DynamicObject env;
	protected String zkRootPath;
	protected String zkUrl;
	protected CuratorFramework zkClient;

	private McDeployServiceZKImpl()
	{

	}

	public McDeployServiceZKImpl(long envId)
	{
		this.envId = envId;
	}

	public CuratorFramework getClient()
	{
		return zkClient;
	}

	@Override
	public void initialize()
	{
		DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_environment_entity", "id,number,zkurl,zkrootpath,zkusername,zkpassword,zookeeper",
				new QFilter[]{new QFilter("id", "=", envId)});
		// Fails fast when the id matches no environment, before any connection is attempted.
		if (Objects.isNull(data))
		{
			throw new RuntimeException(String.format("Environment[envId=%s] info not found.", envId));
		}
		this.env = data;
		zkUrl = EnvironmentService.getZKUrl(data, false);
		// Example: "/cfg" becomes "/cfg/", while "/cfg/" is kept as is.
		zkRootPath = appendSuffix(EnvironmentService.getZKRootPath(envId), "/");
		// Validation runs before the client is obtained, so a bad url or an unavailable server
		// throws here and zkClient stays unset.
		paramsCheck();
		zkClient = ZooKeeperFactory.getZKClient(zkUrl);
	}

	@Override
	public boolean isAvailable()
	{
		// Builds a new tester from zkUrl on each call instead of using zkClient.
		ZookeeperTester zookeeperTester = new ZookeeperTester(zkUrl);
		return zookeeperTester.test();
	}

	public String appendSuffix(String str, String suffix)
	{
		return str.endsWith(suffix) ? str : str + suffix;
	}

	public String getZkUrl()
	{
		return zkUrl;
	}

	@Override
	public DynamicObject getEnv()
	{
		return env;
	}

	@Override
	public String getRootPath()
	{
		// A linked zookeeper record takes precedence with its rootpath; otherwise the
		// environment's own zkrootpath is used. Like zkRootPath, this value ends with "/".
		DynamicObject zk = env.getDynamicObject("zookeeper");
		if (Objects.isNull(zk))
		{
			return appendSuffix(env.getString("zkrootpath"), "/");
		}
		return appendSuffix(zk.getString("rootpath"), "/");
	}

	@Override
	public String getData(String key) throws Exception
	{
		if (StringUtils.isEmpty(key))
		{
			throw new KDException(new ErrorCode(
					String.valueOf(626), ResManager.loadKDString("key不允许为空.", "McDeployServiceZKImpl_0", "bos-mc-core")));
		}
		// A missing node or a failed read throws, so only an empty node reads as the empty string.
		byte[] bytes = zkClient.getData().forPath(key);
		if (Objects.isNull(bytes))
		{
			return StringUtils.getEmpty();
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	@Override
	public void setData(String key, String data) throws Exception
	{
		if (StringUtils.isEmpty(key))
		{
			throw new KDException(new ErrorCode(
					String.valueOf(626), ResManager.loadKDString("key不允许为空.", "McDeployServiceZKImpl_0", "bos-mc-core")));
		}
		// A null value is stored as an empty node rather than rejected.
		if (Objects.isNull(data))
		{
			data = StringUtils.getEmpty();
		}
		byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
		// The existence check chooses between create and update. Because create builds missing
		// parent containers, writing "/a/b/c" works even when "/a" does not exist yet.
		if (zkClient.checkExists().forPath(key) == null)
		{
			zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.PERSISTENT).forPath(key, bytes);
		}
		else
		{
			zkClient.setData().forPath(key, bytes);
		}
	}

	@Override
	public void delete(String key) throws Exception
	{
		// Deleting an absent key does nothing; deleting an existing key also removes its children.
		if (zkClient.checkExists().forPath(key) != null)
		{
			zkClient.delete().deletingChildrenIfNeeded().forPath(key);
		}
	}

	@Override
	public boolean checkExists(String key) throws Exception
	{
		if (StringUtils.isEmpty(key))
		{
			throw new KDException(new ErrorCode(
					String.valueOf(626), ResManager.loadKDString("key不允许为空.", "McDeployServiceZKImpl_0", "bos-mc-core")));
		}
		return zkClient.checkExists().forPath(key) != null;
	}

	@Override
	public String getDataOrDefault(String key) throws Exception
	{
		return getDataOrDefault(key, StringUtils.getEmpty());
	}

	@Override
	public String getDataOrDefault(String key, String def) throws Exception
	{
		if (StringUtils.isEmpty(key))
		{
			throw new KDException(new ErrorCode(
					String.valueOf(626), ResManager.loadKDString("key不允许为空.", "McDeployServiceZKImpl_0", "bos-mc-core")));
		}
		// Unlike getData, a missing node yields def here, while Curator failures propagate to the
		// caller.
		if (zkClient.checkExists().forPath(key) != null)
		{
			byte[] bytes = zkClient.getData().forPath(key);
			if (bytes != null)
			{
				return new String(bytes, StandardCharsets.UTF_8);
			}
		}
		return def;
	}

	@Override
	public List<Pair<String, String>> getChildren(String key) throws Exception
	{
		if (StringUtils.isEmpty(key))
		{
			throw new KDException(new ErrorCode(
					String.valueOf(626), ResManager.loadKDString("key不允许为空.", "McDeployServiceZKImpl_0", "bos-mc-core")));
		}
		// Removing one trailing slash keeps the joined child paths free of "//", which ZooKeeper
		// rejects.
		if (key.endsWith("/"))
		{
			key = key.substring(0, key.length() - 1);
		}
		List<Pair<String, String>> result = new LinkedList<>();
		List<String> children = zkClient.getChildren().forPath(key);
		// Depth-first walk that returns only leaves. Example: "/a" with children x and y, where x
		// has child z, yields pairs for "/a/x/z" and "/a/y". A node with no children yields
		// itself.
		if (children == null || children.isEmpty())
		{
			String data = StringUtils.getEmpty();
			byte[] bytes = zkClient.getData().forPath(key);
			if (bytes != null)
			{
				data = new String(bytes, StandardCharsets.UTF_8);
			}
			result.add(new Pair<>(key, data));
		}
		else
		{
			for (String child : children)
			{
				result.addAll(getChildren(key + "/" + child));
			}
		}
		return result;
	}

	@Override
	public void createEphemeralNode(String path) throws Exception
	{
		if (!checkExists(path))
		{
			// An ephemeral node is removed when this client's session ends. An existing path is
			// left untouched.
			zkClient.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path);
		}
	}

	private void paramsCheck()
	{
		if (StringUtils.isEmpty(zkUrl) || zkRootPath == null)
		{
			throw new KDException(new ErrorCode(String.valueOf(601),
					ResManager.loadKDString("配置ZK地址、配置ZK根路径和环境编码不允许为空",
							"McDeployServiceZKImpl_1", "bos-mc-core")));
		}
		try
		{
			// Only the text before the first "/" is parsed as addresses, so "host:2181/chroot"
			// checks "host:2181". Any parse or socket failure is reported as a single
			// format-or-cluster error.
			List<MCAddress> addressList = MCAddress.convert(zkUrl.split("/")[0]);
			MCAddress.checkValidSocket(addressList);
		}
		catch (Exception e)
		{
			throw new KDException(new ErrorCode(
					String.valueOf(601), ResManager.loadKDString("配置ZK地址格式错误(ip:port)或集群不可用", "McDeployServiceZKImpl_2", "bos-mc-core")));
		}
		if (!isAvailable())
		{
			throw new KDException(new ErrorCode(
					String.valueOf(601), ResManager.loadKDString("zookeeper服务不可用", "McDeployServiceZKImpl_3", "bos-mc-core")));
		}
	}
}
