/*
 * Publishes "mc.3rd.properties", holding one line per tenant of the environment that has a
 * third-party app. Each line carries the app number, an access token, the current account id and a
 * fixed user name. doDeploy runs only when the BOS version is at least 5.0.023. Any Throwable
 * raised while building or publishing is logged at error level and not rethrown.
 */
package kd.bos.mc.deploy;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.OpenApiHelper;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.query.QFilter;

import org.slf4j.Logger;

public class OpenApiDeployer extends AbstractCoreDeployer {

    public static final String PROP_NAME = "mc.3rd.properties";

    private static final String KEY_NAME = "mc_3rd_${tenantNumber}";
    private static final Logger LOGGER = LoggerBuilder.getLogger(OpenApiDeployer.class);

    public OpenApiDeployer(McDeploySender sender) {
        super(sender);
    }

    @Override
    public Set<String> initCustomKeys() {
        // The properties file name itself is the only custom key.
        return Collections.singleton(PROP_NAME);
    }

    @Override
    public void doDeploy() {
        String bosVersion = SelfParamsHelper.getInstance().getBosVersion();
        // compareVersion returning zero or more means the version is equal to or later than
        // 5.0.023.
        boolean supportThirdApp = Tools.compareVersion(bosVersion, OpenApiHelper.SUPPORT_VERSION) >= 0;
        if (supportThirdApp) {
            try {
                long envId = getSender().getEnvId();
                doDeploy(PROP_NAME, String.join("\n", getValue4Zk(envId)));
            } catch (Throwable e) {
                LOGGER.error("Cannot deploy open api access: " + e.getMessage(), e);
            }
        }
    }

    public static List<String> getValue4Zk(long envId) {

        // One account id is read from the current request context and written into every tenant's
        // entry.
        String accountId = RequestContext.get().getAccountId();
        DynamicObjectCollection tenants = OpenApiHelper.getTenants(new QFilter("cluster", "=", envId));
        List<String> rs = new ArrayList<>(tenants.size());
        for (DynamicObject tenant : tenants) {
            long thirdAppId = OpenApiHelper.getThirdAppId(tenant.getLong("id"));
            DynamicObject thirdApp = OpenApiHelper.getThirdApp(thirdAppId);
            // Tenants without a third-party app get no line.
            if (Objects.isNull(thirdApp)) {
                continue;
            }
            JSONObject info = new JSONObject();
            info.put("appId", thirdApp.getString("number"));
            info.put("appSecuret", OpenApiHelper.getAccessToken(tenant));
            info.put("accountId", accountId);
            info.put("user", OpenApiHelper.API_USER_DEFAULT);
            // The tenant's billno replaces the placeholder, so "t01" gives the key "mc_3rd_t01".
            String key = KEY_NAME.replace("${tenantNumber}", tenant.getString("billno"));
            rs.add(String.format("%s=%s", key, info.toJSONString()));
        }
        return rs;
    }
}
