/*
 * Turns a monitor service's JSON reply into a status check or a list of InstanceInfo, and throws
 * MonitorInvocationException when the reply is unusable. A single instance is created lazily
 * through a holder class, which class loading makes thread-safe.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;

public class MonitorResponseDeserializer {

    private MonitorResponseDeserializer() {
    }

    public static MonitorResponseDeserializer getInstance() {
        return Holder.instance;
    }

    /**
     * Unknown codes also parse to ERROR, and for that case the message embeds the whole response.
     * Known failure codes such as 403 report their status description instead.
     */
    public void checkStatus(JSONObject response) {
        if (!MonitorStatus.success(response)) {
            MonitorStatus status = MonitorStatus.parse(response);
            if (status == MonitorStatus.ERROR) {
                throw new MonitorInvocationException(String.format(
                        ResManager.loadKDString("解析返回值状态异常，返回值%s",
                                "MonitorResponseDeserializer_0", "bos-mc-core",new Object[0])
                        , response)
                );
            }
            throw new MonitorInvocationException(String.format(
                    ResManager.loadKDString("接口调用失败，%s",
                            "MonitorResponseDeserializer_1", "bos-mc-core",new Object[0])
                    , status.desc)
            );
        }
    }

    /**
     * Each array element must be a JSON object; otherwise the cast throws ClassCastException.
     */
    public List<InstanceInfo> deserialize(JSONObject response) {
        JSONArray serviceList = checkAndGetServiceList(response);
        return serviceList.stream()
                .map(o -> new InstanceInfo((JSONObject) o))
                .collect(Collectors.toList());
    }

    /**
     * A missing or empty "data" object and a missing or empty "serviceInfoList" array are both
     * rejected, so a successful return always holds at least one service.
     */
    private JSONArray checkAndGetServiceList(JSONObject response) {
        JSONObject data = response.getJSONObject("data");
        if (data == null || data.isEmpty())
            throw new MonitorInvocationException(
                    ResManager.loadKDString("返回信息data为空",
                            "MonitorResponseDeserializer_2", "bos-mc-core",new Object[0]));

        JSONArray serviceInfoList = data.getJSONArray("serviceInfoList");
        if (serviceInfoList == null || serviceInfoList.isEmpty())
            throw new MonitorInvocationException(
                    ResManager.loadKDString("返回信息serviceInfoList为空",
                            "MonitorResponseDeserializer_3", "bos-mc-core",new Object[0]));

        return serviceInfoList;
    }

    private static final class Holder {
        private static final MonitorResponseDeserializer instance = new MonitorResponseDeserializer();
    }

}
