/*
 * Checks UserUtils against the test database. user() saves an mc_user record, login() makes that
 * user and a data centre the current request, and version() adds a version row for a data centre.
 * Each test builds its own users and data-centre id, then asserts what UserUtils answers for the
 * current user. The admin tests first clear every admin flag, because T_MC_USER is shared by all
 * tests.
 */
package kd.bos.mc.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Current user's permission signal, admin checks, guard and home page answers. */
public class UserUtilsTest {

    /**
     * Saves a new user record and returns its primary key, which login() and the admin checks use
     * as the user id.
     */
    static long user(String number, boolean guest, boolean admin) {
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("mc_user");
        u.set("number", number);
        u.set("name", number);
        u.set("isguest", guest);
        u.set("isadmin", admin);
        SaveServiceHelper.save(new DynamicObject[]{u});
        return (Long) u.getPkValue();
    }

    /**
     * Nothing is passed to UserUtils, so the tests depend on the context created here being the
     * one it reads. guardAndHomePage calls this again to switch to another user.
     */
    static void login(long userId, String dc) {
        RequestContext rc = RequestContext.create();
        rc.setUserId(String.valueOf(userId));
        rc.setAccountId(dc);
    }

    /**
     * The data-centre id arrives as text and is parsed to a long, so it must be numeric, as 9701
     * is.
     */
    static void version(long id, String dc, String v) {
        DB.execute(DBRoute.base, "INSERT INTO T_MC_DATACENTER_VERSIONS (FID, FDATACENTERID, FVERSION) VALUES (?, ?, ?)",
                new Object[]{id, Long.parseLong(dc), v});
    }

    @Test
    public void permSignalFollowsTheSelfVersion() {
        login(user("sig", false, false), "9701");
        version(970101, "9701", "4.0.001");
        version(970102, "9701", "3.9.9");
        // With versions 4.0.001 and 3.9.9 stored, the signal is off: no permission check, no
        // admin, and an available period of 7.
        UserUtils.refreshPermSignal();
        assertFalse(UserUtils.isCheckPerm());
        assertFalse(UserUtils.isNormalUser());
        assertFalse(UserUtils.hasAdmin());
        assertEquals(7, UserUtils.getAvailPeriod());
        version(970103, "9701", "4.0.010");
        // After 4.0.010 is added, revising turns the checks on, marks the password invalid and
        // gives a period of -1.
        UserUtils.revisePermSignal();
        assertTrue(UserUtils.isCheckPerm());
        assertTrue(UserUtils.isNormalUser());
        assertTrue(UserUtils.isInvalidPwd());
        assertEquals(-1, UserUtils.getAvailPeriod());
    }

    @Test
    public void adminChecks() {
        // Clears every admin flag so getAdminId finds only the admin created below, whatever
        // earlier tests left.
        DB.execute(DBRoute.base, "UPDATE T_MC_USER SET FISADMIN = FALSE", new Object[0]);
        long normal = user("un", false, false);
        long guest = user("ug", true, false);
        long admin = user("ua", false, true);
        login(admin, "9702");
        assertTrue(UserUtils.isAdmin());
        assertFalse(UserUtils.isGuestUser());
        assertTrue(UserUtils.isGuestUser(guest));
        assertFalse(UserUtils.isAdmin(normal));
        assertEquals(admin, UserUtils.getAdminId());
        assertTrue(UserUtils.containsAdmin(Arrays.asList(normal, admin)));
        assertFalse(UserUtils.containsAdmin(Collections.singletonList(guest)));
        // Assigning an existing user succeeds and makes it an admin; -1, an id with no user, gives
        // false.
        assertTrue(UserUtils.assignAdmin(normal));
        assertFalse(UserUtils.assignAdmin(-1L));
        assertTrue(UserUtils.isAdmin(normal));
    }

    @Test
    public void guardAndHomePage() {
        DB.execute(DBRoute.base, "UPDATE T_MC_USER SET FISADMIN = FALSE", new Object[0]);
        long admin = user("ga", false, true);
        long other = user("go", false, false);
        login(admin, "9703");
        System.setProperty("cosmic_guard", "true");
        // With the property set, the guard shows for the admin.
        assertTrue(UserUtils.isShowGuard());
        UserUtils.putHomePageClusterInfo(Collections.singletonMap("c1", "5.0"));
        UserUtils.putHomePageDcInfo(Collections.singletonMap("d1", "4.0"));
        assertEquals("5.0", UserUtils.getHomePageClusterInfo().get("c1"));
        assertEquals("4.0", UserUtils.getHomePageDcInfo().get("d1"));
        // Switching to the ordinary user hides the guard and gives an empty cluster map, so the
        // home-page info put for the admin does not reach this user.
        login(other, "9703");
        assertFalse(UserUtils.isShowGuard());
        assertTrue(UserUtils.getHomePageClusterInfo().isEmpty());
        // Cleared before the string checks so the property does not reach later tests.
        System.clearProperty("cosmic_guard");
        assertEquals("http://127.0.0.1/g?appNumber=kded_cosmic_guard&userId=u1&accountId=a1",
                UserUtils.getGuardUrl("http://127.0.0.1/g", "u1", "a1"));
        // An 11-digit number keeps its first three and last four digits with four stars between; a
        // four-digit one comes back unchanged.
        assertEquals("123****8901", UserUtils.getSensitivePhone("12345678901"));
        assertEquals("1234", UserUtils.getSensitivePhone("1234"));
    }
}
