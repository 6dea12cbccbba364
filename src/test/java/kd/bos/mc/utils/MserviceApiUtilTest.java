/*
 * Drives MserviceApiUtil over HTTP against a local MservicePeer, and also a YzjPeer and a closed
 * port. Rows for environments, tenants and data centers are written straight into the base tables
 * through insert(). The tests check token fetching, data-source update posts, message broadcast,
 * search and delete, the cluster liveness check, token info lookup, and the error codes raised
 * when a call fails. Accounts added to the peer decide which tenant and data-center pairs can get
 * a token.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.peer.MservicePeer;
import kd.bos.peer.YzjPeer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MserviceApiUtilTest {

    /** Inserts a row whose first parameter is a new id, and returns that id. */
    public static long insert(String sql, Object... params) {
        // The id comes from DB.genLongId and is put ahead of the caller's values, so it binds to
        // the first placeholder (FID): insert(sql, "u", true) runs with [id, "u", true].
        long id = DB.genLongId("t");
        Object[] all = new Object[params.length + 1];
        all[0] = id;
        System.arraycopy(params, 0, all, 1, params.length);
        DB.execute(DBRoute.base, sql, all);
        return id;
    }

    private static long env(String url, boolean bg) {
        // The green cluster id is always written as 0; the url and the blue-green flag come from
        // the caller.
        return insert("INSERT INTO T_MC_ENVIRONMENT_ENTITY (FID, FSERVICEURL, FBGCLUSTER, FGREENCLUSTERID) VALUES (?, ?, ?, 0)", url, bg);
    }

    private static long tenant(String number, long envId) {
        // FCLUSTERID links the tenant to an environment row; passing 0 links it to none.
        return insert("INSERT INTO T_MC_TENANTS (FID, FNUMBER, FCLUSTERID) VALUES (?, ?, ?)", number, envId);
    }

    private static long dc(long tenantId, boolean enable) {
        return insert("INSERT INTO T_MC_DATACENTER_ENTITY (FID, FTENANTID, FENABLE) VALUES (?, ?, ?)", tenantId, enable);
    }

    private static String code(String url) {
        // Returns the error code of the KDException raised by getAccessToken. If no exception
        // comes, fail throws, so the return of null below is never reached.
        try {
            MserviceApiUtil.getAccessToken(url, "t1", "1", false);
        } catch (KDException e) {
            return e.getErrorCode().getCode();
        }
        fail("no KDException");
        return null;
    }

    @Test
    public void postsDataSourceUpdatesWithToken() throws Exception {
        try (MservicePeer peer = new MservicePeer()) {
            peer.addAccount("t1", "1");
            String token = MserviceApiUtil.getAccessToken(peer.url(), "t1", "1", false);
            MserviceApiUtil.updateOlap(peer.url(), "t1", token, "{\"a\":1,\"b\":2}");
            MserviceApiUtil.updateOlapBudget(peer.url(), "t1", token, "{\"c\":3}");
            // The peer records update posts in arrival order, so index 0 is the cm update and
            // index 1 is the budget update.
            assertEquals("/kapi/app/cm/updatedatasource", peer.dataSourceUpdates.get(0).getString("path"));
            assertEquals("/kapi/app/bgbd/bgupdatedatasource", peer.dataSourceUpdates.get(1).getString("path"));
            assertEquals("t1", peer.dataSourceUpdates.get(1).getString("tenant"));
            try {
                // The token was issued for tenant t1 but is sent here for t2; the peer rejects it
                // with HTTP 401, which reaches the caller as an IOException.
                MserviceApiUtil.postMservcieAPI(peer.url(), "kapi/app/cm/updatedatasource", token, "t2", "{}");
                fail("token of another tenant");
            } catch (IOException e) {
                assertTrue(e.getMessage().contains("HTTP 401"));
            }
        }
    }

    @Test
    public void broadcastsSearchesAndDeletesMessages() throws Exception {
        try (MservicePeer peer = new MservicePeer()) {
            long t = tenant("msg", 0L);
            long dc1 = dc(t, true);
            long dc2 = dc(t, true);
            // Both data centers are registered under the one tenant number, so each of them can
            // obtain a token.
            peer.addAccount("msg", String.valueOf(dc1));
            peer.addAccount("msg", String.valueOf(dc2));
            // The id list holds an empty entry between the two ids, yet the result has exactly two
            // entries keyed by data-center id, so the empty entry produces no entry.
            Map<String, Object> res = MserviceApiUtil.messageBroadcastV2(peer.url(), dc1 + ",," + dc2, "{\"title\":\"hi\"}");
            assertEquals(2, res.size());
            // Each result value is a JSON string; the new message id sits at data.msgId.
            String msgId = JSON.parseObject((String) res.get(String.valueOf(dc1))).getJSONObject("data").getString("msgId");
            String found = MserviceApiUtil.searchMessage(peer.url(), String.valueOf(dc1), msgId);
            assertEquals("hi", JSON.parseObject(found).getJSONObject("data").getString("title"));
            // The same message id searched from the second data center reports success false.
            assertFalse(JSON.parseObject(MserviceApiUtil.searchMessage(peer.url(), String.valueOf(dc2), msgId)).getBoolean("success"));
            MserviceApiUtil.messageDeleteV2(peer.url(), String.valueOf(dc1), msgId);
            assertFalse(peer.messages.containsKey(msgId));

            // getUpgradeResp takes a full url with its query and ready-made headers, and returns
            // the response body under "resp" and a trace id under "traceId"; the message was
            // deleted, so the body reports it as not found.
            Map<String, String> resp = MserviceApiUtil.getUpgradeResp(peer.url() + "kapi/app/base/searchMessage?msgId=" + msgId,
                    MserviceApiUtil.getMserviceHeaders(MserviceApiUtil.getAccessToken(peer.url(), "msg", String.valueOf(dc1), false), "msg"));
            assertFalse(resp.get("traceId").isEmpty());
            assertTrue(resp.get("resp").contains("not found"));
        }
    }

    @Test
    public void checksClusterAndGivesTokenInfo() throws Exception {
        try (MservicePeer peer = new MservicePeer()) {
            long envId = env(peer.url(), false);
            long t = tenant("alive", envId);
            long dc1 = dc(t, true);
            long dc2 = dc(t, false);
            peer.addAccount("alive", String.valueOf(dc1));
            // A null data-center list passes; adding dc2, which is disabled and has no account on
            // the peer, makes the check throw.
            MserviceApiUtil.checkCosmicIsAlive(envId, null);
            try {
                MserviceApiUtil.checkCosmicIsAlive(envId, dc1 + "," + dc2);
                fail("dc2 unknown to the cluster");
            } catch (Exception e) {
                assertTrue(e.getMessage().contains("重启"));
            }
            JSONObject info = MserviceApiUtil.getCosmicTokenInfo(t, dc1);
            // The mserviceUrl comes from the service url of the tenant's environment row.
            assertEquals(peer.url(), info.getString("mserviceUrl"));
            assertNotNull(info.getString("accessToken"));
            assertNotNull(MserviceApiUtil.getInvocationToken(dc1).getAccessToken());

            // For a tenant in a blue-green environment the info keeps the tenant number but has no
            // mserviceUrl.
            long bgTenant = tenant("bg", env(peer.url(), true));
            JSONObject partial = MserviceApiUtil.getCosmicTokenInfo(bgTenant, dc(bgTenant, true));
            assertEquals("bg", partial.getString("tenantNumber"));
            assertFalse(partial.containsKey("mserviceUrl"));
        }
    }

    @Test
    public void refusedConnectionAndNonSuccessCode() throws Exception {
        try (MservicePeer peer = new MservicePeer(); YzjPeer other = new YzjPeer()) {
            // The YzjPeer url gives 634, and the MservicePeer with no account for t1/1 gives 626.
            assertEquals("634", code(other.url()));
            assertEquals("626", code(peer.url()));
        }
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection is refused and gives 903.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertEquals("903", code("http://127.0.0.1:" + port + "/"));
    }
}
