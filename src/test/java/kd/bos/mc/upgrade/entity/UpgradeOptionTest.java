/*
 * Checks that the upgrade options and the negate map both hold 16 entries, and that NEGATE_OPTIONS
 * maps each option's key back to its name, for example mc.upgrade.maxq to max_q.
 */
package kd.bos.mc.upgrade.entity;

import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class UpgradeOptionTest {

    @Test
    public void negateOptionsMapKeysBackToNames() {
        Map<String, UpgradeOption> options = UpgradeOption.getUpgradeOptions();
        assertEquals(16, options.size());
        assertEquals(16, UpgradeOption.getNegateOptions().size());
        options.forEach((name, o) -> assertEquals(name, UpgradeOption.NEGATE_OPTIONS.get(o.getKey())));
        assertEquals("max_q", UpgradeOption.NEGATE_OPTIONS.get("mc.upgrade.maxq"));
    }
}
