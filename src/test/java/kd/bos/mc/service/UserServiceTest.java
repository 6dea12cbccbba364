/*
 * Tests UserService on users kept in two tables that share an id: mc_user holds the guest and
 * admin flags and the password data, and mc_new_user holds a numeric usertype. The user() helper
 * writes both rows. The checks cover user types and their precedence, admin lookup and promotion,
 * paged queries, and password storage, expiry and the initial-password sign.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Users in mc_user (and mc_new_user): types, admins, queries, passwords and their expiry. */
public class UserServiceTest {

    /**
     * The mc_new_user row reuses the mc_user primary key, and its usertype is normal or guest,
     * never admin, even when admin is true.
     */
    static long user(String number, boolean guest, boolean admin) {
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("mc_user");
        u.set("number", number);
        u.set("name", number + " name");
        u.set("isguest", guest);
        u.set("isadmin", admin);
        SaveServiceHelper.save(new DynamicObject[]{u});
        DynamicObject n = BusinessDataServiceHelper.newDynamicObject("mc_new_user");
        n.set("id", u.getPkValue());
        n.set("name", number + " name");
        // UserService's own type constants are used, so the stored code matches what getUserType
        // compares against.
        n.set("usertype", guest ? UserService.USER_TYPE_GUEST : UserService.USER_TYPE_NORMAL);
        SaveServiceHelper.save(new DynamicObject[]{n});
        return (Long) u.getPkValue();
    }

    @Test
    public void typesAdminsAndSettingAnAdmin() {
        // Clears admin flags left by other tests so that "no admin yet" holds; the empty array
        // passes no parameters.
        DB.execute(DBRoute.base, "UPDATE T_MC_USER SET FISADMIN = FALSE", new Object[0]);
        long normal = user("normal", false, false);
        long guest = user("guest", true, false);
        try {
            UserService.getAdminId();
            fail("no admin yet");
        } catch (KDException e) {
            assertEquals("MC_PERMIT", e.getErrorCode().getCode());
        }
        long guestAdmin = user("guestadmin", true, true);
        long admin = user("admin", false, true);
        assertEquals(UserService.USER_TYPE_NORMAL, UserService.getUserType(normal));
        assertEquals(UserService.USER_TYPE_GUEST, UserService.getUserType(guest));
        // The guest flag outranks the admin flag.
        assertEquals(UserService.USER_TYPE_GUEST, UserService.getUserType(guestAdmin));
        assertEquals(UserService.USER_TYPE_ADMIN, UserService.getUserType(admin));
        // An unknown user has type 0.
        assertEquals(0, UserService.getUserType(-1L));
        // guestadmin is not the answer, but getAdminCount below counts both admins.
        assertEquals(admin, UserService.getAdminId());
        assertEquals(2, UserService.getAdminCount());

        // Promotion updates both tables and writes an audit entry under selectadmin naming the
        // user; an unknown id returns false.
        assertTrue(UserService.setUserAsAdmin(guest));
        assertFalse(UserService.setUserAsAdmin(-1L));
        assertEquals(UserService.USER_TYPE_ADMIN, UserService.getUserType(guest));
        assertEquals(UserService.USER_TYPE_ADMIN, QueryServiceHelper.queryOne("mc_new_user", "usertype",
                new QFilter[]{new QFilter("id", "=", guest)}).getInt("usertype"));
        assertEquals(3, UserService.getAdminCount());
        assertTrue(QueryServiceHelper.queryOne("mc_audit_log", "content",
                new QFilter[]{new QFilter("bizobjname", "=", "selectadmin")}).getString("content").contains("guest"));
    }

    @Test
    public void queriesAndPages() {
        long a = user("qa", false, false);
        long b = user("qb", false, true);
        long c = user("qc", true, false);
        List<QFilter> filters = Collections.singletonList(new QFilter("number", "like", "q%"));
        // The three q users of this test match "q%".
        assertEquals(3, UserService.getUserCount(filters));
        // A null order is allowed; start 0 with limit 2 gives two rows, the first being qb.
        DynamicObjectCollection page = UserService.getUserData(filters, null, 0, 2);
        assertEquals(2, page.size());
        assertEquals("qb", page.get(0).getString("number"));
        // Descending by number gives qc, qb, qa, so start 2 leaves only qa.
        DynamicObjectCollection last = UserService.getUserData(filters, "number desc", 2, 2);
        assertEquals(1, last.size());
        assertEquals("qa", last.get(0).getString("number"));
        assertEquals("qc name", UserService.queryUser(c).getString("name"));
        assertNull(UserService.queryUser(-1L));
        assertTrue(UserService.getUserIds().containsAll(Arrays.asList(a, b, c)));
        // Unknown ids are dropped rather than mapped to null.
        assertEquals(Arrays.asList("qa name"), UserService.getNames(Arrays.asList(a, -1L)));
    }

    @Test
    public void passwordsExpiryAndInitialSign() {
        long a = user("pa", false, false);
        long b = user("pb", false, false);
        // A user without a password counts as expired and has no expiry date.
        assertTrue(UserService.isExpiredPwd(a));
        assertNull(UserService.getExpiredDate(a));
        assertTrue(UserService.updatePwd(a, "S3cret!a"));
        assertTrue(UserService.updatePwd(b, "S3cret!b"));
        assertFalse(UserService.updatePwd(-1L, "x"));
        String stored = UserService.getPSD(a);
        // The stored value is not the plain text and verifies only against its own password.
        assertFalse(stored.contains("S3cret"));
        assertTrue(PasswordEncryptUtil.authenticate(stored, "S3cret!a"));
        assertFalse(PasswordEncryptUtil.authenticate(stored, "S3cret!b"));
        // An unknown user yields "" rather than null.
        assertEquals("", UserService.getPSD(-1L));
        assertFalse(UserService.isExpiredPwd(a));
        // Setting a password moves the expiry more than 80 days ahead (80 × 86,400,000 ms).
        assertTrue(UserService.getExpiredDate(a).after(new Date(System.currentTimeMillis() + 80L * 86400000)));

        DynamicObject row = BusinessDataServiceHelper.loadSingle(b, "mc_user");
        // Back-dating expiretime by one second makes b expired again.
        row.set("expiretime", new Date(System.currentTimeMillis() - 1000));
        SaveServiceHelper.save(new DynamicObject[]{row});
        assertTrue(UserService.isExpiredPwd(b));
        // An unknown user is not expired and has no expiry date.
        assertFalse(UserService.isExpiredPwd(-1L));
        assertNull(UserService.getExpiredDate(-1L));

        assertFalse(UserService.isInitialPwd(a));
        // Setting the sign marks a; the call for -1 is accepted without throwing and marks
        // nothing.
        UserService.setInitialPwdSign(a);
        UserService.setInitialPwdSign(-1L);
        assertTrue(UserService.isInitialPwd(a));
        assertFalse(UserService.isInitialPwd(b));
        // Reset clears the sign, and an unknown id reads as false.
        UserService.resetInitialPwdSign(a);
        assertFalse(UserService.isInitialPwd(a));
        assertFalse(UserService.isInitialPwd(-1L));
    }
}
