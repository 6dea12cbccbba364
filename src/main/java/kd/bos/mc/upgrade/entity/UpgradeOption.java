/*
 * Defines a fixed table of upgrade settings. Each setting pairs an option name with a
 * configuration key, a default value and an optional list of allowed values. Two static maps are
 * built once, when the class loads. OPTIONS is keyed by option name and NEGATE_OPTIONS by
 * configuration key, so a setting can be looked up either way. NEGATE_OPTIONS is derived from
 * OPTIONS, so the two depend on the order of their static initialisers.
 */
package kd.bos.mc.upgrade.entity;

import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpgradeOption implements Serializable {
    private static final long serialVersionUID = 1041622958774156341L;
    /**
     * Must stay declared before NEGATE_OPTIONS. Static fields initialise in textual order, and
     * getNegateOptions reads OPTIONS, so swapping the two lines would read a null map and make
     * class loading fail.
     */
    public static final Map<String, UpgradeOption> OPTIONS = getUpgradeOptions();
    public static final Map<String, String> NEGATE_OPTIONS = getNegateOptions();
    private String key;
    private String defValue;
    /**
     * Null for free-form options such as dm_timeout and priority_dm_tag, and an empty list for
     * cus_options; callers have to tell both apart from a real list of choices.
     */
    private List<String> valueRange;

    public UpgradeOption(String key, String defValue, List<String> valueRange) {
        this.key = key;
        this.defValue = defValue;
        this.valueRange = valueRange;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public List<String> getValueRange() {
        return valueRange;
    }

    public void setValueRange(List<String> valueRange) {
        this.valueRange = valueRange;
    }

    /**
     * Each call builds a new map of 16 entries. The booleanValues list is a single instance shared
     * by every true/false option, so mutating the range of one of them changes them all.
     */
    public static Map<String, UpgradeOption> getUpgradeOptions() {
        List<String> booleanValues = Lists.newArrayList(new String[]{"true", "false"});
        Map<String, UpgradeOption> options = new HashMap<>(15);
        options.put("upgrade_appstore", new UpgradeOption("mc.upgrade.appstore", "true", booleanValues));
        options.put("upgrade_static_resource", new UpgradeOption("mc.upgrade.staticresource", "true", booleanValues));
        options.put("cluster_restart", new UpgradeOption("mc.upgrade.clusterrestart", "1", Lists.newArrayList(new String[]{"0", "1"})));
        options.put("jar_hotswap", new UpgradeOption("mc.upgrade.jarhotswap", "false", booleanValues));
        options.put("upgrade_datacenter", new UpgradeOption("mc.upgrade.datacenter", "true", booleanValues));
        options.put("upgrade_metadata", new UpgradeOption("mc.upgrade.metadata", "true", booleanValues));
        options.put("max_q", new UpgradeOption("mc.upgrade.maxq", "3", Lists.newArrayList(new String[]{"3", "5", "10"})));
        options.put("dm_timeout", new UpgradeOption("mc.upgrade.dmtimeout", "4800000", null));
        options.put("priority_dm_tag", new UpgradeOption("mc.upgrade.prioritydm", "", null));
        options.put("ignore_failed", new UpgradeOption("mc.upgrade.ignorefailed", "false", booleanValues));
        options.put("rebuild_parallel_size", new UpgradeOption("mc.upgrade.rebuildparallelsize", "5", Lists.newArrayList(new String[]{"5", "10", "15"})));
        options.put("jar_verify", new UpgradeOption("mc.upgrade.jarverify", "false", booleanValues));
        options.put("validate_before_upgrade", new UpgradeOption("mc.validate.before.upgrade", "true", booleanValues));
        options.put("split_dc_upgrade", new UpgradeOption("mc.upgrade.splitdcupgrade", "false", booleanValues));
        options.put("disableRebuild", new UpgradeOption("mc.upgrade.disablerebuild", "false", booleanValues));
        options.put("cus_options", new UpgradeOption("mc.upgrade.cus_options", "", new ArrayList<>()));
        return options;
    }

    // Maps each option's configuration key back to its option name.
    public static Map<String, String> getNegateOptions() {
        // If a configuration key appeared twice, the later put would overwrite the earlier name.
        // The 16 keys here are distinct, so the reverse map has as many entries as OPTIONS; for
        // example "mc.upgrade.maxq" maps back to "max_q".
        Map<String, String> negateOptions = new HashMap<>(OPTIONS.size());
        for (Map.Entry<String, UpgradeOption> entry : OPTIONS.entrySet()) {
            String value = entry.getKey();
            String key = entry.getValue().getKey();
            negateOptions.put(key, value);
        }

        return negateOptions;
    }
}
