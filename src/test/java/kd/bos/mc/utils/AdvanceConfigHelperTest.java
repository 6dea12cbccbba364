/*
 * Tests AdvanceConfigHelper reading an environment's advanced settings. Typed getters parse the
 * stored strings and fall back to defaults when a key is missing or its value is unparsable, and
 * the static shortcuts give the same answers by environment id.
 */
package kd.bos.mc.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class AdvanceConfigHelperTest {

    /** An environment saved with the given advanced settings (key, value, key, value, ...). */
    private static long env(String... keyValues) {
        // Pairs are read two at a time into "advancekey" and "advancevalue" entry rows, so an odd
        // count runs past the array on its last key; no arguments saves an environment with no
        // entries.
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        DynamicObjectCollection conf = env.getDynamicObjectCollection("advanceconfig");
        for (int i = 0; i < keyValues.length; i += 2) {
            DynamicObject row = conf.addNew();
            row.set("advancekey", keyValues[i]);
            row.set("advancevalue", keyValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{env});
        return (Long) env.getPkValue();
    }

    @Test
    public void answersStoredSettingsAndDefaultsForMissingOnes() {
        long envId = env("mc.upgrade.maxq", "10", "mc.upgrade.jarverify", "TRUE", "mc.upgrade.dmtimeout", "abc",
                "mc.upgrade.rebuild.mode", "2", "custom", " text ", "mc.upgrade.restart.podcheck.interval", "0",
                "mc.upgrade.restart.podcheck.retrytimes", "5", "mc.validate.before.upgrade", "false",
                "mc.upgrade.metadata", "false");
        // A second environment with a different maxq checks that the helper reads only envId's
        // rows: 10 is expected, not 5.
        env("mc.upgrade.maxq", "5");
        AdvanceConfigHelper helper = new AdvanceConfigHelper(envId);
        assertEquals(10, helper.getMaxQueueSize());
        assertTrue(helper.isJarVerify());
        assertFalse(helper.isMetaRebuild());
        // "abc" does not parse, so the timeout comes back as 4800000, the DEFAULT_MAP value
        // checked at the end.
        assertEquals(4800000L, helper.getUpgradeTimeout());
        assertEquals(2, helper.getRebuildMode());
        // The stored " text " is returned trimmed.
        assertEquals("text", helper.getConfig("custom"));
        assertEquals("dflt", helper.getConfig("missing", "dflt"));
        assertNull(helper.getConfig("missing"));
        assertEquals(9L, helper.getLong("missing", 9L));
        assertFalse(helper.isSplitDCUpdate());
        assertEquals(2, AdvanceConfigHelper.getRebuildMode(envId));
        assertEquals(10, AdvanceConfigHelper.getInt(envId, "mc.upgrade.maxq", 3));
        assertTrue(AdvanceConfigHelper.isSyncUpgradeState(envId));
        assertFalse(AdvanceConfigHelper.validateBeforeUpgrade(envId));
        Map<String, Integer> podCheck = AdvanceConfigHelper.getRestartPodCheckConfig(envId);
        assertEquals(Integer.valueOf(5), podCheck.get("mc.upgrade.restart.podcheck.retrytimes"));
        // The stored interval of 0 is answered as 20, while the stored retry count of 5 is kept.
        assertEquals(Integer.valueOf(20), podCheck.get("mc.upgrade.restart.podcheck.interval"));

        // env() with no pairs gives an environment without advanced rows, so every getter below
        // shows its default: queue size 3, jar verify off, metadata rebuild on.
        long bare = env();
        AdvanceConfigHelper defaults = new AdvanceConfigHelper(bare);
        assertTrue(defaults.getConfigMap().isEmpty());
        assertEquals(3, defaults.getMaxQueueSize());
        assertFalse(defaults.isJarVerify());
        assertTrue(defaults.isMetaRebuild());
        assertTrue(AdvanceConfigHelper.validateBeforeUpgrade(bare));
        assertEquals("4800000", AdvanceConfigHelper.DEFAULT_MAP.get("mc.upgrade.dmtimeout"));
    }
}
