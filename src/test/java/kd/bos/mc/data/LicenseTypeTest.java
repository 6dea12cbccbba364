/*
 * Checks the labels that LicenseType.getValue4DataOne returns for codes 2 and 1.
 */
package kd.bos.mc.data;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LicenseTypeTest {

    @Test
    public void onlyCodeTwoIsTemporary() {
        assertEquals("临时", LicenseType.getValue4DataOne(2));
        assertEquals("正式", LicenseType.getValue4DataOne(1));
    }
}
