package kd.bos.mc.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseSourceTest {

    /**
     * The sources read their cloud values from the hidden, encrypted config when the enum loads.
     * That config is not readable here (absent, and the decrypter stand-in refuses), so no source
     * can be looked up: the lookup fails with the config error and stays failed.
     */
    @Test
    public void lookupsNeedTheHiddenConfig() {
        try {
            LicenseSource.get("ISV");
            fail();
        } catch (ExceptionInInitializerError e) {
            assertEquals("Got mc properties mc.cnf error.", e.getCause().getMessage());
        }
        try {
            LicenseSource.getDefault();
            fail();
        } catch (NoClassDefFoundError e) {
            assertEquals(NoClassDefFoundError.class, e.getClass());
        }
    }
}
