/*
 * Tests BroadcastUtils sending a message to every listed account of a cluster through an
 * in-process MservicePeer, keeping a history row per broadcast, deleting a broadcast by that row,
 * and listing history for one or more clusters. env, dc and history set up the cluster and its
 * data centers and read back the single expected history row.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.peer.MservicePeer;
import org.junit.Test;

import static kd.bos.mc.utils.MserviceApiUtilTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BroadcastUtilsTest {

    /**
     * An environment row whose service url is the peer, so broadcasts for this cluster reach that
     * peer.
     */
    private static long env(MservicePeer peer) {
        return insert("INSERT INTO T_MC_ENVIRONMENT_ENTITY (FID, FSERVICEURL) VALUES (?, ?)", peer.url());
    }

    /**
     * Adds a tenant with an enabled data center; the account is registered with the peer only when
     * known is true, so an unknown one is refused. Returns the data center id, which broadcasts
     * take in their comma-separated account ids.
     */
    private static long dc(MservicePeer peer, String tenant, boolean known) {
        long t = insert("INSERT INTO T_MC_TENANTS (FID, FNUMBER) VALUES (?, ?)", tenant);
        long dc = insert("INSERT INTO T_MC_DATACENTER_ENTITY (FID, FTENANTID, FENABLE) VALUES (?, ?, TRUE)", t);
        if (known) {
            peer.addAccount(tenant, String.valueOf(dc));
        }
        return dc;
    }

    /**
     * Reads the first page of ten history rows for the cluster and requires exactly one row.
     */
    private static DynamicObject history(long envId) {
        DynamicObjectCollection rows = BroadcastUtils.getHistoryBroadcastMessage(String.valueOf(envId), new ArrayList<>(), null, 0, 10);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    @Test
    public void broadcastsToEveryAccountAndKeepsHistory() throws Exception {
        try (MservicePeer peer = new MservicePeer()) {
            long envId = env(peer);
            String ids = dc(peer, "b1", true) + "," + dc(peer, "b2", true);
            assertTrue(BroadcastUtils.messageBroadcast(envId, ids, "hi", "body", 30));
            DynamicObject h = history(envId);
            JSONObject push = peer.pushes.get(h.getString("msgcode"));
            // The pushed title is wrapped in a centered h1, while the history row keeps the plain
            // title.
            assertEquals("<h1 style=\"text-align: center;\">hi</h1>", push.getString("title"));
            assertEquals(ids, push.getString("accountIds"));
            assertEquals("hi", h.getString("title"));
            // The last argument is in minutes: 30 × 60 × 1000 = 1,800,000 ms between send time and
            // end time.
            assertEquals(1800000L, h.getDate("endtime").getTime() - h.getDate("sendtime").getTime());
        }
    }

    @Test
    public void failingAccountStopsSendingButHistoryStays() throws Exception {
        try (MservicePeer peer = new MservicePeer()) {
            long envId = env(peer);
            try {
                BroadcastUtils.messageBroadcast(envId, dc(peer, "f1", true) + "," + dc(peer, "f2", false), "t", "m", 5);
                fail("f2 unknown to the service");
            } catch (KDException e) {
                // f1 was pushed before f2 was refused, so exactly one push reached the peer.
                assertEquals(1, peer.pushes.size());
            }
            // The history row stays even though sending failed.
            assertEquals("t", history(envId).getString("title"));
        }
    }

    @Test
    public void deletesByRecordForItsAccounts() throws Exception {
        try (MservicePeer peer = new MservicePeer()) {
            long envId = env(peer);
            BroadcastUtils.messageBroadcast(envId, dc(peer, "d1", true) + "," + dc(peer, "d2", true), "t", "m", 5);
            long id = history(envId).getLong("id");
            assertTrue(BroadcastUtils.deleteBroadcast(id));
            // Deleting by the history row removes the pushes at the peer.
            assertTrue(peer.pushes.isEmpty());
            // A second delete of the same row fails with an IOException whose message contains
            // "not found", while an id with no history row returns false.
            try {
                BroadcastUtils.deleteBroadcast(id);
                fail("already deleted");
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("not found"));
            }
            assertFalse(BroadcastUtils.deleteBroadcast(id + 1));
        }
    }

    @Test
    public void listsHistoryOfClustersNewestFirst() {
        String sql = "INSERT INTO T_MC_BROADCAST_H (FID, FMSGCODE, FCLUSTERID, FTITLE) VALUES (?, ?, ?, ?)";
        long envA = DB.genLongId("t");
        insert(sql, "20240101000001", envA, "old");
        insert(sql, "20240102000001", envA, "new");
        insert(sql, "20240103000001", envA + 1, "other");
        List<QFilter> filters = new ArrayList<>();
        // The passed list comes back with one filter added, so the method appends to the caller's
        // list. Two rows match envA, and the one inserted later, with the larger message code,
        // comes first.
        DynamicObjectCollection rows = BroadcastUtils.getHistoryBroadcastMessage(String.valueOf(envA), filters, null, 0, 10);
        assertEquals(1, filters.size());
        assertEquals(2, rows.size());
        assertEquals("new", rows.get(0).getString("title"));
        assertEquals("1", rows.get(0).getString("v_delete"));
        filters.clear();
        filters.add(new QFilter("title", "=", "old"));
        // A comma-separated id list covers both clusters, and the title filter narrows them to the
        // single "old" row.
        assertEquals(1, BroadcastUtils.getHistoryBroadcastMessage(envA + "," + (envA + 1), filters, null, 0, 10).size());
    }
}
