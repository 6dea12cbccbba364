/*
 * Tests that a BOS version stored under KEY_BOS_VERSION in the self configuration table changes
 * the menu that PageMenuManager builds, so that its app items include openapi_3rdapps for an admin
 * user.
 */
package kd.bos.mc.upgrade.self;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.main.PageMenuManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class SelfParamsHelperTest {

    @Test
    public void storedBosVersionSelectsNewAppForm() {
        DB.execute(DBRoute.base, "INSERT INTO T_MC_SELFCONF_ENTITY (FID, FKEY, FVALUE) VALUES (?, ?, ?)",
                new Object[] {1L, SelfParamsHelper.KEY_BOS_VERSION, "5.0.003"});
        DynamicObject u = BusinessDataServiceHelper.newDynamicObject("mc_user");
        u.set("number", "admin");
        u.set("isadmin", true);
        SaveServiceHelper.save(new DynamicObject[] {u});
        // Makes the saved admin the request's user before the menu is built.
        RequestContext.create().setUserId(String.valueOf(u.getPkValue()));
        assertTrue(new PageMenuManager().getAppItems().toJSONString().contains("\"openapi_3rdapps\""));
    }
}
