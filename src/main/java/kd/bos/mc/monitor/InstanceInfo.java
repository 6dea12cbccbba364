package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * One service instance from the monitor's serviceInfoList; its "properties" object holds the
 * properties the request asked for, each read as text.
 */
public class InstanceInfo {
    private final Map<String, String> properties = new HashMap<>();

    public InstanceInfo(JSONObject info) {
        JSONObject props = info.getJSONObject("properties");
        if (props != null) {
            for (String key : props.keySet()) {
                properties.put(key, props.getString(key));
            }
        }
    }

    public Map<String, String> getProperties() {
        return properties;
    }
}
