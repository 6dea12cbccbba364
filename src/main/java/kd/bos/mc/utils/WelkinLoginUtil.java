/*
 * Builds the JSON that login uses: the tenants of a cluster given by number, and a tenant's
 * enabled data centers in that cluster. Both resolve the cluster number with
 * EnvironmentService.getEnvironmentId and order rows by id, and ids are sent as strings.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 登录所需的租户及数据中心信息
 */
public class WelkinLoginUtil {

    /**
     * 集群下的租户列表
     */
    public static JSONArray getTenantListByEnvrionmentNumber(String envNum) {
        JSONArray tenants = new JSONArray();
        // An unknown cluster number comes back from getEnvironmentId as 0, and tenants are then
        // filtered on cluster 0.
        for (DynamicObject tenant : QueryServiceHelper.query("mc_tenants", "id,billno,name",
                new QFilter[]{new QFilter("cluster", "=", EnvironmentService.getEnvironmentId(envNum))}, "id")) {
            JSONObject json = new JSONObject();
            json.put("tenantid", tenant.getString("id"));
            json.put("tenantnumber", tenant.getString("billno"));
            json.put("tenantname", tenant.getString("name"));
            tenants.add(json);
        }
        return tenants;
    }

    /**
     * 租户在集群下的可用数据中心，无可用数据中心时报错612
     */
    public static JSONArray getAllDataCenter(String tenantNum, String envNum) {
        // The tenant is matched by number and cluster together, so the same number in another
        // cluster is not picked up.
        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "id", new QFilter[]{new QFilter("billno", "=", tenantNum),
                new QFilter("cluster", "=", EnvironmentService.getEnvironmentId(envNum))});
        JSONArray dcs = new JSONArray();
        if (tenant != null) {
            for (DynamicObject dc : QueryServiceHelper.query("mc_datacenter_entity", "id,number,name,isdefault",
                    new QFilter[]{new QFilter("tenantid", "=", tenant.getLong("id")), new QFilter("enable", "=", true)}, "id")) {
                JSONObject json = new JSONObject();
                // The data center is sent as an account: its id goes out as accountId and its name
                // as accountName.
                json.put("accountId", dc.getString("id"));
                json.put("number", dc.getString("number"));
                json.put("accountName", dc.getString("name"));
                json.put("isDefault", dc.getBoolean("isdefault"));
                dcs.add(json);
            }
        }
        // An unknown tenant and a tenant without enabled data centers both end here with the same
        // 612 error.
        if (dcs.isEmpty()) {
            throw new KDException(new ErrorCode(String.valueOf(612), String.format(ResManager.loadKDString(
                    "租户%s无可用数据中心", "WelkinLoginUtil_0", "bos-mc-core"), tenantNum)));
        }
        return dcs;
    }
}
