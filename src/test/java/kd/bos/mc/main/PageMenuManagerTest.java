/*
 * Checks the app items PageMenuManager builds for the current user, and logout. The form ids
 * listed depend on whether the user is an admin and whether any tenant has an unexpired license.
 * For the admin, the cosmic_guard property is set before the menu is read, and plain numbers
 * appear among the ids. Logout clears the user from the request context and asks the client,
 * through the view's ClientViewProxy service, to open the logout URL.
 */
package kd.bos.mc.main;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.Test;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The console's menus by the user's type and rights, and logging out. */
public class PageMenuManagerTest {

    /**
     * Saves a non-guest user, admin or not, and makes it the current request's user, so later menu
     * calls act for it.
     */
    private static String user(boolean admin) {
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("mc_user");
        u.set("number", admin ? "admin" : "normal");
        u.set("isguest", false);
        u.set("isadmin", admin);
        SaveServiceHelper.save(new DynamicObject[] {u});
        RequestContext.create().setUserId(String.valueOf(u.getPkValue()));
        return String.valueOf(u.getPkValue());
    }

    /**
     * Form ids of the app items in menu order, joined by commas.
     */
    private static String formIds() {
        JSONArray items = new PageMenuManager().getAppItems();
        return items.stream().map(i -> ((JSONObject) i).getString("formid")).collect(Collectors.joining(","));
    }

    @Test
    public void menusByUser() {
        user(false);
        String common = "mc_environment_entity,mc_tenants,1,11,mc_dbconnection_entity,mc_machine_entity,mc_eslog_entity,"
                + "mc_olap_entity,mc_vector_db_entity,12,mc_password_coder,2,mc_dbkey_entity,routekey_entity,"
                + "mc_datacenter_db_rule,3,mc_selfconf,mc_about,mc_new_user,mc_log_operation";
        assertEquals(common, formIds());
        // A tenant whose license expires one day (86400000 ms) ahead adds common_conf at the end
        // of a normal user's menu.
        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        tenant.set("licenseexpire", new Date(System.currentTimeMillis() + 86400000L));
        SaveServiceHelper.save(new DynamicObject[] {tenant});
        assertEquals(common + ",common_conf", formIds());

        user(true);
        System.setProperty("cosmic_guard", "true");
        String admin = formIds();
        // The admin menu starts with the normal items, then further entries starting with 4,
        // common_conf and mc_zookeeper_entity, and ends with mc_kms_entity.
        assertTrue(admin, admin.startsWith(common + ",4,common_conf,mc_zookeeper_entity"));
        assertTrue(admin, admin.endsWith(",mc_audit_log,13,open_3rdapps,5,mc_kms_entity"));
        // Open type by form id: MODAL for mc_about, null for a form not in the menu.
        assertEquals("MODAL", PageMenuManager.getOpenType("mc_about"));
        assertNull(PageMenuManager.getOpenType("mc_unknown"));
    }

    @Test
    public void logoutEndsSessionAndOpensLogoutUrl() {
        user(false);
        // Records the client actions, so the test can inspect what logout sends.
        ClientViewProxy proxy = new ClientViewProxy();
        // A minimal view whose loading calls do nothing and whose getService returns the proxy for
        // any class.
        PageMenuManager.logout(new IFormView() {
            public void showProgressLoading(LocaleString text, int percent) {
            }

            public void hideLoading() {
            }

            public <T> T getService(Class<T> serviceClass) {
                return serviceClass.cast(proxy);
            }
        });
        // Logout sends exactly one openUrl action, with url auth/logout.do and openStyle 0.
        assertNull(RequestContext.get().getUserId());
        assertEquals(1, proxy.getActions().size());
        assertEquals("openUrl", proxy.getActions().get(0).getKey());
        Map<?, ?> param = (Map<?, ?>) proxy.getActions().get(0).getValue();
        assertEquals("auth/logout.do", param.get("url"));
        assertEquals("0", param.get("openStyle"));
    }
}
