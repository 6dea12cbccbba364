package kd.bos.mc.data;

import com.alibaba.fastjson.JSONObject;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.mode.Tenant;

import java.io.IOException;

/**
 * The data platform's API: a tenant joining the improvement plan is registered there.
 */
public class DataApiService {
    public static final String KEY_URL = "mc.dataone.url";

    private DataApiService() {
    }

    /** Posts the tenant to {mc.dataone.url}/tenant/register; a refusal or no peer throws. */
    public static void sendTenant(Tenant tenant) {
        JSONObject body = new JSONObject();
        body.put("tenantNumber", tenant.getBillNo());
        body.put("tenantName", tenant.getName());
        try {
            HttpsHelper.post(System.getProperty(KEY_URL) + "/tenant/register", null, body.toJSONString());
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
