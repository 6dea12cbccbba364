/*
 * Deploys a tenant's vector database connection as four fixed configuration keys: host, port, user
 * and password. doDeploy resolves the tenant id and fetches the record from VectorDbService. If
 * there is no record it removes the keys; otherwise it deploys values built from the record's url,
 * username and password.
 */
package kd.bos.mc.deploy;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCAddress;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.TenantService;
import kd.bos.mc.service.VectorDbService;

public class VectorDbDeployer extends AbstractTenantDeployer
{
	/**
	 * 向量数据库配置
	 */
	private static final String KEY_HOST = "milvus.host";

	private static final String KEY_PORT = "milvus.port";

	private static final String KEY_USER = "milvus.user";

	private static final String KEY_PSD = "milvus.passwd";

	public VectorDbDeployer(McDeploySender sender, String tenantAlias) {
		super(sender, tenantAlias);
	}

	@Override
	public Set<String> initCustomKeys() {
		return new HashSet<>(getTenantConfigKeys(getTenantAlias(),
				KEY_HOST,
				KEY_PORT,
				KEY_USER,
				KEY_PSD)
		);
	}

	@Override
	public void doDeploy() throws Exception {
		String tenantAlias = getTenantAlias();
		long tenantId = TenantService.getTenantIdByNumber(tenantAlias);
		//获取配置
		DynamicObject vectorDb = VectorDbService.get4Deploy(tenantId);
		//配置不存在时执行删除操作
		if (Objects.isNull(vectorDb)) {
			// Removal uses the same key set that initCustomKeys reports, so deploy and delete act
			// on the same entries.
			doRemove(tenantAlias, initCustomKeys());
			return;
		}
		//配置存在时执行更新操作
		String url = vectorDb.getString("url");
		List<MCAddress> addresses = MCAddress.convert(url);
		// Only the first parsed address supplies host and port. Any further addresses in the url
		// are ignored.
		MCAddress address = addresses.get(0);
		Map<String, String> configMap = new HashMap<>(4);
		configMap.put(KEY_HOST, address.getHost());
		configMap.put(KEY_PORT, String.valueOf(address.getPort()));
		configMap.put(KEY_USER, vectorDb.getString("username"));
		configMap.put(KEY_PSD, vectorDb.getString("password"));
		doDeploy(tenantAlias, configMap);
	}
}
