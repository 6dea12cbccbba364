/*
 * Publishes the environment type, the full tenant list and, for each tenant, its data center list
 * as one key/value map. The constructor fetches the tenant list once by environment number, and
 * both initCustomKeys and doDeploy iterate that same list. While doDeploy runs, getDcInfo sorts
 * each tenant into validTenants or invalidTenants. doReport reads those lists, so its message
 * reflects tenants only after doDeploy has run.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.utils.WelkinLoginUtil;
import kd.bos.util.ExceptionUtils;

import org.slf4j.Logger;

/**
 * 同步生成的系统配置文件
 */
public class SystemConfigDeployer extends AbstractCoreDeployer {

    private String envNum;
    private JSONArray tenants;
    /**
     * Tenants whose data centers were fetched successfully, recorded by getDcInfo.
     */
    private List<String> validTenants = new ArrayList<>();
    /**
     * Tenants reported as having no available data center (error code 612), recorded by getDcInfo.
     */
    private List<String> invalidTenants = new ArrayList<>();

    private static final String PROP_TENANT_IDS = "mc.tenant.ids";
    private static final String PROP_TENANT_DATA = "mc.tenant.%s.data";
    private static final String PROP_TENANT_ENV_TYPE = "env.type";
    private static final Logger LOGGER = LoggerBuilder.getLogger(SystemConfigDeployer.class);

    public SystemConfigDeployer(McDeploySender sender) {
        super(sender);
        this.envNum = getSender().getEnvNum();
        this.tenants = WelkinLoginUtil.getTenantListByEnvrionmentNumber(envNum);
    }

    @Override
    public Set<String> initCustomKeys() {
        List<String> keys = getCustomKeys(PROP_TENANT_IDS, PROP_TENANT_ENV_TYPE);
        for (Object tenant : this.tenants) {
            String tenantAlias = ((JSONObject) tenant).getString("tenantnumber");
            // Each tenant adds its own data key, so tenant number "t1" adds "mc.tenant.t1.data".
            keys.add(getPropTenantData(tenantAlias));
        }
        return new HashSet<>(keys);
    }

    @Override
    public void doDeploy() throws Exception {
        Map<String, String> configMap = new HashMap<>();
        // 环境类型
        configMap.put(PROP_TENANT_ENV_TYPE, EnvironmentService.getEnvType(envNum));
        // 所有租户信息
        configMap.put(PROP_TENANT_IDS, tenants.toJSONString());
        // 所有租户维度的信息（下属数据中心）
        for (Object tenant : this.tenants) {
            String tenantAlias = ((JSONObject) tenant).getString("tenantnumber");
            // A tenant with no available data center is still published, with an empty array "[]".
            configMap.put(getPropTenantData(tenantAlias), getDcInfo((JSONObject) tenant).toJSONString());
        }
        doDeploy(configMap);
    }

    @Override
    public String doReport() {
        // With no tenants, only the environment settings and the empty tenant list were published,
        // and the message says so.
        if (tenants.isEmpty()) {
            return String.format(ResManager.loadKDString("集群[%s]无租户信息，仅环境配置发布成功。",
                    "SystemConfigDeployer_0", "bos-mc-core", new Object[0]), envNum);
        }
        StringBuilder msg = new StringBuilder();
        // When every tenant is valid, the report is an empty string. Otherwise the invalid tenants
        // are listed joined by "、", and the phrase about partial data centers is added only when
        // some tenants succeeded.
        if (!invalidTenants.isEmpty()) {
            msg.append(String.format(
                    ResManager.loadKDString("集群[%1$s]，租户[%2$s]无可用数据中心，仅环境配置、租户信息",
                    "SystemConfigDeployer_1", "bos-mc-core", new Object[0]), envNum, String.join("、", invalidTenants))
            );
            if (!validTenants.isEmpty()) {
                msg.append(ResManager.loadKDString("和部分租户的数据中心",
                    "SystemConfigDeployer_2", "bos-mc-core", new Object[0]));
            }
            msg.append(ResManager.loadKDString("发布成功。",
                    "SystemConfigDeployer_3", "bos-mc-core", new Object[0]));
        }
        return msg.toString();
    }

    private JSONArray getDcInfo(JSONObject tenant) {
        String tenantNum = tenant.getString("tenantnumber");
        JSONArray dcInfo = new JSONArray();
        try {
            dcInfo = WelkinLoginUtil.getAllDataCenter(tenantNum, envNum);
            // The tenant is marked valid only after the fetch returns without throwing.
            validTenants.add(tenantNum);
        } catch (KDException e) {
            // Only error code 612 is tolerated: it is logged as a warning, the tenant is marked
            // invalid and an empty array is returned. Any other KDException is rethrown as code
            // 609 with the original stack text, which aborts doDeploy for all tenants.
            if (!e.getErrorCode().getCode().equals(String.valueOf(612))) {
                String errorStack = ExceptionUtils.getExceptionStackTraceMessage(e);
                ErrorCode error = new ErrorCode(String.valueOf(609),
                        String.format(ResManager.loadKDString("获取该租户%s下的数据中心失败",
                        "SystemConfigDeployer_4", "bos-mc-core", new Object[0]), tenantNum));
                throw new KDException(error, errorStack);
            } else {
                // 当该租户没有可用数据中心，不影响租户下其他配置发布
                LOGGER.warn(e.getErrorCode().getMessage());
                invalidTenants.add(tenantNum);
            }
        }
        return dcInfo;
    }

    private String getPropTenantData(String tenantAlias) {
        return String.format(PROP_TENANT_DATA, tenantAlias);
    }
}
