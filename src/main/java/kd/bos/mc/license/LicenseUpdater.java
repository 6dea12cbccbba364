/*
 * Asks the platform to refresh its license in every data center of one tenant, usually run as a
 * task on another thread. For each data center, run fetches the service URL, access token and
 * tenant number. It then sends a GET with those headers and checks the isSuccess flag in the JSON
 * reply. Each data center is handled inside its own try, so one failure is recorded and the loop
 * moves on to the next.
 */
package kd.bos.mc.license;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.Tools;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 调用苍穹，同步许可
 *
 */
public class LicenseUpdater implements Runnable {

    private long tenantId;
    private static final String UPDATE_LICENSE_API = "kapi/app/base/UpdateLicense";

    private static final Logger LOGGER = LoggerBuilder.getLogger(LicenseUpdater.class);

    public LicenseUpdater(long tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    public void run() {
        // 通知苍穹 更新许可证
        updateLicense(tenantId);
    }

    /**
     * A tenant with no data centers logs a count of zero and returns before any request is made.
     */
    private static void updateLicense(long tenantId) {
        List<Long> dataCenterIds = DataCenterService.getDataCenterIds(tenantId);
        LOGGER.info(String.format(ResManager.loadKDString("开始调用苍穹同步许可接口，待同步数据中心数：%s",
                "LicenseUpdater_0", "bos-mc-core", new Object[0]), dataCenterIds.size()));
        if (dataCenterIds.isEmpty()) {
            return;
        }
        for (Long dcId : dataCenterIds) {
            // resp lives outside the try so that the catch block can log the raw response text
            // alongside the failure message; each data center starts with an empty one.
            String resp = StringUtils.getEmpty();
            try {
                LOGGER.info(String.format(ResManager.loadKDString("尝试向数据中心[%s]调用同步许可接口",
                        "LicenseUpdater_1", "bos-mc-core", new Object[0]), dcId));
                JSONObject conf = MserviceApiUtil.getCosmicTokenInfo(tenantId, dcId);
                String serviceUrl = conf.getString("mserviceUrl");
                if (!serviceUrl.endsWith("/")) {
                    serviceUrl += "/";
                }
                Map<String, String> headers = new HashMap<>();
                headers.put("accessToken", conf.getString("accessToken"));
                headers.put("tenantAlias", conf.getString("tenantNumber"));
                resp = HttpsHelper.get(serviceUrl + UPDATE_LICENSE_API, headers, 5000);

                JSONObject json;
                try {
                    // A reply that is not valid JSON is rethrown with both the parse error and the
                    // raw response. The outer catch then records both.
                    json = JSONObject.parseObject(resp);
                } catch (Exception e) {
                    throw new Exception(String.format(ResManager.loadKDString("数据转换异常，Error：%1$s, Response：%2$s",
                            "LicenseUpdater_2", "bos-mc-core", new Object[0]), e.getMessage(), resp));
                }
                JSONObject data = json.getJSONObject("data");
                // A reply without a success flag is treated as a failure, and its msg field
                // becomes the error text. An exception thrown here, or a missing field, ends up in
                // the outer catch.
                if (!data.getBoolean("isSuccess")) {
                    throw new Exception(String.format(ResManager.loadKDString("反调同步许可返回错误“%s”",
                            "LicenseUpdater_3", "bos-mc-core", new Object[0]), data.get("msg")));
                }
                LOGGER.info(String.format(ResManager.loadKDString("数据中心[%s]调用苍穹同步许可接口成功。",
                        "LicenseUpdater_4", "bos-mc-core", new Object[0]), dcId));
            } catch (Exception e) {
                String msg = String.format(ResManager.loadKDString("数据中心[%s]调用苍穹同步许可接口失败：%s",
                        "LicenseUpdater_5", "bos-mc-core", new Object[0]), dcId, e.getMessage());
                Tools.addLog("mc_license", ResManager.loadKDString("调用苍穹同步许可接口",
                        "LicenseUpdater_6", "bos-mc-core", new Object[0]), msg);
                LOGGER.error(msg);
                LOGGER.info(String.format(ResManager.loadKDString("调用返回结果：%s",
                        "LicenseUpdater_7", "bos-mc-core", new Object[0]), resp));
            }
        }
    }
}
