/*
 * Tests TenantType's string values. Two enum parts are joined by a hyphen. The test also covers
 * the default value, a description, and the system-property override that getValue returns.
 */
package kd.bos.mc.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TenantTypeTest {

    @Test
    public void valueStrings() {
        assertEquals("public-test", TenantType.getValue4DataOne(TenantType.PUBLIC, TenantType.TEST));
        assertEquals("private-standard", TenantType.getDefaultValue());
        assertEquals("测试环境", TenantType.TEST.getDesc());
    }

    @Test
    public void systemPropertyWinsUnchecked() {
        // The property names no known combination, yet getValue(null) returns it unchanged.
        // Clearing it in finally keeps this global state from leaking into other tests.
        System.setProperty(TenantType.SYSTEM_PROPERTY_KEY, "private-nosuch");
        try {
            assertEquals("private-nosuch", TenantType.getValue(null));
        } finally {
            System.clearProperty(TenantType.SYSTEM_PROPERTY_KEY);
        }
    }

    @Test(expected = NullPointerException.class)
    public void missingPartFails() {
        // A null second part makes getValue4DataOne throw NullPointerException instead of building
        // a partial string.
        TenantType.getValue4DataOne(TenantType.PRIVATE, null);
    }
}
