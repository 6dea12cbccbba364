/*
 * Checks the licence helpers against saved entity records. Signatures are 16 characters long and
 * the same inputs always give the same one. In the three-argument form a stored old-scheme value
 * is returned as it is, and any blank or null input gives null. The light-dev licence is built
 * from the saved licence groups as an already expired trial. The dev-ops right follows tenant
 * licence expiry, and reading the hidden licence config must throw.
 */
package kd.bos.mc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.MCProperties;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.Test;

public class LicenseUtilTest {

    /**
     * Builds a new record of the entity from alternating key/value arguments, for example ("type",
     * "1", "name", "Finance"), and saves it. Every even-index argument must be a String, or the
     * cast throws; an odd count throws ArrayIndexOutOfBoundsException on the final kv[i + 1].
     */
    private static void save(String entity, Object... kv) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            o.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {o});
    }

    @Test
    public void signatures() {
        String std = LicenseUtil.generateSignature("t1", "2024-01-01");
        String old = LicenseUtil.generateOldSignature("t1");
        assertEquals(16, std.length());
        assertEquals(16, old.length());
        assertFalse(std.equals(old));
        // Calling again with the same tenant and date gives the same value, so the scheme has no
        // random or time-based part.
        assertEquals(std, LicenseUtil.generateSignature("t1", "2024-01-01"));
        // a stored old-scheme signature is kept, any other stored value gets the standard one
        assertEquals(old, LicenseUtil.generateSignature("t1", "2024-01-01", old));
        assertEquals(std, LicenseUtil.generateSignature("t1", "2024-01-01", "something"));
        assertEquals(std, LicenseUtil.generateSignature("t1", "2024-01-01", ""));
        // A blank date or a null tenant gives null in both forms, even when a stored value is
        // passed; the old scheme also gives null for an empty tenant.
        assertNull(LicenseUtil.generateSignature("t1", ""));
        assertNull(LicenseUtil.generateSignature(null, "2024-01-01"));
        assertNull(LicenseUtil.generateSignature("t1", null, "something"));
        assertNull(LicenseUtil.generateOldSignature(""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void lightDevLicenceIsAnExpiredTrial() throws Exception {
        // The group of type "1" (number "fi") later shows 3 licences, while every other module,
        // here "ot", shows 1.
        save("mc_licensegroup", "type", "1", "name", "Finance", "number", "fi");
        save("mc_licensegroup", "type", "2", "name", "Other", "number", "ot");
        JSONObject lic = LicenseUtil.getLic4LightDev(1L, "sc1");
        assertEquals(Boolean.TRUE, lic.get("trial"));
        assertEquals("MCTEMPORARYLICENSE", lic.get("regUsers"));
        assertEquals("sc1", lic.get("softwareCode"));
        Date expire = (Date) lic.get("expireDate");
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2022-12-31 23:59:59"), expire);
        // The expiry is fixed and in the past, so a licence built this way is always expired when
        // it is checked.
        assertTrue(expire.before(new Date()));
        List<Map<String, Object>> modules = (List<Map<String, Object>>) lic.get("moduleDetails");
        assertEquals(2, modules.size());
        for (Map<String, Object> m : modules) {
            assertEquals("fi".equals(m.get("moduleName")) ? 3 : 1, m.get("licenseNum"));
        }
    }

    @Test
    public void devOpsRightOnlyWhileATenantLicenceIsInForce() {
        // With no tenant rows saved the answer is false, so this assumes an empty store when the
        // test starts.
        assertFalse(TmpLicenseUtils.hasDevOpsRight());
        // 86400000 ms is one day: a tenant that expired yesterday leaves the right off, and only
        // one expiring tomorrow turns it on.
        save("mc_tenants", "billno", "old", "licenseexpire", new Date(System.currentTimeMillis() - 86400000L));
        assertFalse(TmpLicenseUtils.hasDevOpsRight());
        save("mc_tenants", "billno", "cur", "licenseexpire", new Date(System.currentTimeMillis() + 86400000L));
        assertTrue(TmpLicenseUtils.hasDevOpsRight());
    }

    @Test
    public void hiddenConfigIsNotReadable() {
        // no licence value can be read: the hidden config is absent and the decrypter refuses
        try {
            MCProperties.get4Lic("cloud.url");
            // fail() throws an AssertionError, which is not a RuntimeException, so the catch below
            // cannot swallow a call that did not throw.
            fail();
        } catch (RuntimeException e) {
            assertEquals("Got mc properties mc.cnf error.", e.getMessage());
        }
    }
}
