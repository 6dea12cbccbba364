package kd.bos.mc.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.mc.upgrade.entity.UpgradeOption;
import kd.bos.mc.utils.AdvanceConfigHelper;

public class EnvironmentService {

    /**
     * The default of every upgrade option, by its configuration key.
     */
    public static Map<String, String> defaultConfigMap() {
        Map<String, String> map = new HashMap<>(UpgradeOption.OPTIONS.size());
        for (UpgradeOption option : UpgradeOption.OPTIONS.values()) {
            map.put(option.getKey(), option.getDefValue());
        }
        return map;
    }

    /**
     * The environment's value of an upgrade option (its default when unset): a Boolean for a
     * true/false option, the text otherwise, null for an unknown option.
     */
    public static Object getUpgradeOption(String option, long envId) {
        UpgradeOption upgradeOption = UpgradeOption.OPTIONS.get(option);
        if (upgradeOption == null) {
            return null;
        }
        String value = AdvanceConfigHelper.queryConfig(envId, upgradeOption.getKey());
        if (StringUtils.isEmpty(value)) {
            value = upgradeOption.getDefValue();
        }
        List<String> range = upgradeOption.getValueRange();
        if (range != null && range.contains("true") && range.contains("false")) {
            return Boolean.parseBoolean(value.trim());
        }
        return value;
    }
}
