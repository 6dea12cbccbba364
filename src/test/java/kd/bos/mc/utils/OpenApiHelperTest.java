/*
 * Saves tenant records and drives OpenApiHelper through them. Authorizing a tenant creates a link
 * to a third app that is enabled, and withdrawing disables the app while keeping the link. A
 * failed authorization undoes the whole list. checkRights compares the request's third-party app
 * id with the linked app. Each test runs in a request context whose user id is set before it
 * starts.
 */
package kd.bos.mc.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Tenants' third-party apps on the open platform: authorize, withdraw, rights, lookups and tokens. */
public class OpenApiHelperTest {

    /**
     * The primary key is read after the save, because the save is what assigns it.
     */
    private static long tenant(String billno, String signature) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        t.set("billno", billno);
        t.set("signature", signature);
        SaveServiceHelper.save(new DynamicObject[]{t});
        return (Long) t.getPkValue();
    }

    private static boolean enabled(long tenantId) {
        // Reads the enable flag of the third app linked to the tenant.
        return QueryServiceHelper.queryOne("third_app", "enable",
                new QFilter[]{new QFilter("id", "=", OpenApiHelper.getThirdAppId(tenantId))}).getBoolean("enable");
    }

    @Before
    public void login() {
        RequestContext.create().setUserId("7");
    }

    @Test
    public void authorizeAndWithdrawLinkAndSwitchApps() throws Throwable {
        long a = tenant("oa-tenant-with-a-long-number", "sig-a");
        long b = tenant("oa-b", "sig-b");
        long c = tenant("oa-c", "sig-c");
        // The id -1 matches no tenant and does not make authorize throw.
        OpenApiHelper.authorize(Arrays.asList(a, b, -1L));
        long appA = OpenApiHelper.getThirdAppId(a);
        DynamicObject app = OpenApiHelper.getThirdApp(appA);
        // Tenant a's billno is 28 characters long, yet its app number has exactly 20, and it
        // differs from b's number.
        assertEquals(20, app.getString("number").length());
        assertNotEquals(app.getString("number"), OpenApiHelper.getThirdApp(OpenApiHelper.getThirdAppId(b)).getString("number"));
        assertTrue(enabled(a) && enabled(b));
        // Withdrawing keeps a linked to the same app id and disables that app; c was never
        // authorized, and b is left enabled.
        OpenApiHelper.withdraw(Arrays.asList(a, c));
        assertEquals(appA, OpenApiHelper.getThirdAppId(a));
        assertFalse(enabled(a) || enabled(c));
        assertTrue(enabled(b));
        long appB = OpenApiHelper.getThirdAppId(b);
        // Once b's link row is deleted, withdrawing still disables app B, found here through the
        // saved id appB, and getThirdAppId(b) gives 0.
        DeleteServiceHelper.delete("mc_third_app", new QFilter[]{new QFilter("tenantid", "=", b)});
        OpenApiHelper.withdraw(Collections.singletonList(b));
        assertEquals(0L, OpenApiHelper.getThirdAppId(b));
        assertFalse(QueryServiceHelper.queryOne("third_app", "enable", new QFilter[]{new QFilter("id", "=", appB)}).getBoolean("enable"));
    }

    @Test
    public void aFailingTenantRollsTheWholeListBack() throws Throwable {
        long ok = tenant("oa-ok", "sig-ok");
        // A null billno makes authorize throw a NullPointerException.
        long bad = tenant(null, "sig-bad");
        try {
            OpenApiHelper.authorize(Arrays.asList(ok, bad));
            fail();
        } catch (NullPointerException expected) {
            // The tenant "ok" is earlier in the list but ends with no link, so nothing from the
            // failed call is kept.
            assertEquals(0L, OpenApiHelper.getThirdAppId(ok));
        }
    }

    @Test
    public void onlyTheLinkedAppReachesALinkedTenant() throws Throwable {
        long t = tenant("oa-rights", "sig-r");
        DynamicObject target = OpenApiHelper.getTenant(t);
        // A tenant with no linked app accepts every caller: no app id, "app-x" and "123" all pass.
        assertTrue(OpenApiHelper.checkRights(target));
        RequestContext.get().setApi3rdAppId("app-x");
        assertTrue(OpenApiHelper.checkRights(target));
        RequestContext.get().setApi3rdAppId("123");
        assertTrue(OpenApiHelper.checkRights(target));
        OpenApiHelper.authorize(Collections.singletonList(t));
        // After authorization only a request carrying the linked app's id passes.
        assertFalse(OpenApiHelper.checkRights(target));
        RequestContext.get().setApi3rdAppId(String.valueOf(OpenApiHelper.getThirdAppId(t)));
        assertTrue(OpenApiHelper.checkRights(target));
    }

    @Test
    public void accessTokenIsAJwtHeadAndNeedsASignature() {
        DynamicObject t = OpenApiHelper.getTenant(tenant("oa-token", "sig-t"));
        String token = OpenApiHelper.getAccessToken(t);
        // The token is 50 characters long. "eyJ" is how a base64url-encoded JSON object that
        // starts with {" begins, which fits a JWT header segment.
        assertEquals(50, token.length());
        assertTrue(token.startsWith("eyJ"));
        try {
            // A tenant with no signature makes getAccessToken throw a NullPointerException.
            OpenApiHelper.getAccessToken(OpenApiHelper.getTenant(tenant("oa-nosig", null)));
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void lookups() {
        long t = tenant("oa-look-1", "s1");
        tenant("oa-look-2", "s2");
        assertEquals("oa-look-1", OpenApiHelper.getTenant(t).getString("billno"));
        // Unknown ids give null rather than throwing, both for tenants and for third apps.
        assertNull(OpenApiHelper.getTenant(-5L));
        // The count of 2 holds only if no other tenant billno matches "oa-look-%".
        assertEquals(2, OpenApiHelper.getTenants(new QFilter("billno", "like", "oa-look-%")).size());
        assertEquals(0L, OpenApiHelper.getThirdAppId(t));
        assertNull(OpenApiHelper.getThirdApp(-5L));
        // The API user id is 0 until a mc_new_user record numbered API_USER_DEFAULT exists, and
        // after that it is that record's primary key.
        assertEquals(0L, OpenApiHelper.getApiUserId());
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("mc_new_user");
        u.set("number", OpenApiHelper.API_USER_DEFAULT);
        SaveServiceHelper.save(new DynamicObject[]{u});
        assertEquals(u.getPkValue(), OpenApiHelper.getApiUserId());
    }
}
