package kd.bos.mc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.peer.LicensePeer;

import org.junit.Test;

public class TxzApiUtilTest {

    /**
     * The address settings name the refusing licence server, but every licence source reads its
     * cloud values from the hidden config when it loads, and that config is not readable here. So
     * no download gets a source and none reaches the server: the first fails with the config
     * error, the others find the source class failed.
     */
    @Test
    public void downloadsStopAtTheLicenceSourceBeforeAnyRequest() throws Exception {
        try (LicensePeer lic = new LicensePeer()) {
            for (String key : new String[]{"cloud.url", "isv.cloud.url", "public.cache.url"}) {
                DB.execute(DBRoute.base, "INSERT INTO T_COMMON_CONF_ENTITY (FID, FKEY, FVALUE, FISENCRYPT) VALUES (?, ?, ?, FALSE)",
                        new Object[]{DB.genLongId("t"), key, lic.url()});
            }
            Tenant tenant = new Tenant();
            tenant.setBillNo("t1");
            int i = 0;
            for (Callable<?> job : Arrays.<Callable<?>>asList(
                    () -> TxzApiUtil.downloadLicenses(LicenseSource.CLOUD_KD, "P1"),
                    () -> {
                        tenant.setLicenseSource(LicenseSource.PUBLIC_CACHE);
                        return TxzApiUtil.downloadLicenseCache(tenant);
                    },
                    () -> TxzApiUtil.downloadLicenseDEV(LicenseSource.get("CSZKD"), "P1", "S1"),
                    () -> TxzApiUtil.downloadLicenseInfo(LicenseSource.getDefault(), "SN-DEV-1", null))) {
                try {
                    job.call();
                    fail();
                } catch (ExceptionInInitializerError e) {
                    assertEquals(0, i);
                    assertEquals("Got mc properties mc.cnf error.", e.getCause().getMessage());
                } catch (NoClassDefFoundError e) {
                    assertTrue(i > 0);
                }
                i++;
            }
            assertTrue(lic.refused.isEmpty());
        }
    }
}
