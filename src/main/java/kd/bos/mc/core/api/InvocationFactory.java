package kd.bos.mc.core.api;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvocationFactory {
    private InvocationFactory() {
    }

    /**
     * Resolves the data center's tenant and the tenant's cluster. With checkBG set, a blue-green
     * cluster is called through its green cluster when one exists. Returns null when the data
     * center, its tenant or the tenant's cluster is missing.
     */
    public static Invocation createByDataCenterId(long dataCenterId, boolean checkBG) {
        DynamicObject dc = QueryServiceHelper.queryOne("mc_datacenter_entity", "id,tenantid",
                new QFilter[]{new QFilter("id", "=", dataCenterId)});
        if (Objects.isNull(dc)) {
            return null;
        }
        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "id,billno,cluster",
                new QFilter[]{new QFilter("id", "=", dc.getLong("tenantid"))});
        if (Objects.isNull(tenant) || tenant.getLong("cluster") == 0L) {
            return null;
        }
        long clusterId = tenant.getLong("cluster");
        if (checkBG) {
            long greenClusterId = BGUtils.isExistGreenCluster(clusterId);
            if (greenClusterId != 0L) {
                clusterId = greenClusterId;
            }
        }
        return new Invocation(EnvironmentService.getMserviceUrl(clusterId), tenant.getString("billno"), dataCenterId);
    }
}
