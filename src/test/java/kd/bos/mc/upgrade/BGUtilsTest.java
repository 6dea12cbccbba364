/*
 * Tests that an alive check on a green cluster goes through the blue cluster that points to it,
 * using two in-process MservicePeer services. A green cluster that no blue row references must
 * fail with an UpdateException naming its id.
 */
package kd.bos.mc.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.peer.MservicePeer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class BGUtilsTest {

    /**
     * The id comes from DB.genLongId; cols must name exactly two columns, because the statement
     * has three placeholders and FID is the first.
     */
    private static long insert(String table, String cols, Object a, Object b) {
        long id = DB.genLongId("t");
        DB.execute(DBRoute.base, "INSERT INTO " + table + " (FID, " + cols + ") VALUES (?, ?, ?)", new Object[] {id, a, b});
        return id;
    }

    /**
     * A greenId of 0 makes a green cluster row (FISGREENCLUSTER true, FBGCLUSTER false); any other
     * value makes a blue cluster row whose FGREENCLUSTERID points at that green one.
     */
    private static long env(String url, long greenId) {
        long id = DB.genLongId("t");
        DB.execute(DBRoute.base, "INSERT INTO T_MC_ENVIRONMENT_ENTITY (FID, FSERVICEURL, FBGCLUSTER, FISGREENCLUSTER, FGREENCLUSTERID)"
                + " VALUES (?, ?, ?, ?, ?)", new Object[] {id, url, greenId != 0L, greenId == 0L, greenId});
        return id;
    }

    @Test
    public void greenClusterIsCheckedThroughItsBlue() throws Exception {
        try (MservicePeer blue = new MservicePeer(); MservicePeer green = new MservicePeer()) {
            long greenId = env(green.url(), 0L);
            // The tenant belongs to the blue cluster; the green one is linked to it only through
            // FGREENCLUSTERID.
            long tenant = insert("T_MC_TENANTS", "FNUMBER, FCLUSTERID", "bg", env(blue.url(), greenId));
            long dc = insert("T_MC_DATACENTER_ENTITY", "FTENANTID, FENABLE", tenant, true);
            blue.addAccount("bg", String.valueOf(dc));
            green.addAccount("bg", String.valueOf(dc));
            MserviceApiUtil.checkCosmicIsAlive(greenId, null);
            assertEquals(green.url(), MserviceApiUtil.getCosmicTokenInfo(tenant, dc).getString("mserviceUrl"));

            // Same url as the green cluster above, but no blue row references this id.
            long orphan = env(green.url(), 0L);
            try {
                MserviceApiUtil.checkCosmicIsAlive(orphan, null);
                fail();
            } catch (UpdateException e) {
                assertEquals("no blue cluster for green cluster " + orphan, e.getMessage());
            }
        }
    }
}
