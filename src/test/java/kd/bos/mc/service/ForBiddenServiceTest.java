/*
 * Checks ForBiddenService against an in-process ZooKeeper TestingServer and a MservicePeer stub,
 * with one mc_environment_entity row that points at both and is shared by every test. Each test
 * first calls tenant() to create a fresh tenant number with two data centers, then inserts ban
 * rows with ban(). Results are compared as "formId/…/notes" strings read back from ZooKeeper by
 * zk() and from mc_service_forbidden by db(). Distinct tenant numbers (fb1 to fb6) keep the tests
 * from seeing each other's nodes and rows.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.mc.mode.ServiceForbiddenInfo;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.peer.MservicePeer;
import kd.bos.servicehelper.QueryServiceHelper;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import static kd.bos.mc.service.TenantServiceTest.id;
import static kd.bos.mc.service.TenantServiceTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Service bans kept in ZooKeeper (one node per tenant and data center) and in mc_service_forbidden. */
public class ForBiddenServiceTest {

    /**
     * Created once in start and closed in stop; the env row's zkurl and serviceurl point at these
     * two, so every test shares them.
     */
    static TestingServer server;
    static MservicePeer peer;
    static DynamicObject env;
    /**
     * Set by tenant() at the start of each test; ban, zk and db all read them, so tenant() must
     * run first.
     */
    Tenant tenant;
    long dc1;
    long dc2;

    @BeforeClass
    public static void start() throws Exception {
        // Passing true starts the server at once, so getConnectString is usable when the env row
        // is saved.
        server = new TestingServer(true);
        peer = new MservicePeer();
        env = row("mc_environment_entity", "number", "dev", "zkurl", server.getConnectString(), "zkrootpath", "/kd",
                "serviceurl", peer.url());
    }

    @AfterClass
    public static void stop() throws Exception {
        peer.close();
        server.close();
    }

    private void tenant(String number) {
        DynamicObject t = row("mc_tenants", "billno", number, "cluster", env);
        tenant = new Tenant();
        tenant.setId(id(t));
        tenant.setBillNo(number);
        tenant.setCluster(env);
        // Two rows for the same tenant give two distinct data-center ids, and with them two
        // ZooKeeper nodes.
        dc1 = id(row("mc_datacenter_entity", "tenantid", id(t)));
        dc2 = id(row("mc_datacenter_entity", "tenantid", id(t)));
    }

    /**
     * Every ban gets type "1", function key "save" and method "itemClick"; only the data center,
     * form, args and enable flag vary.
     */
    private DynamicObject ban(long dc, String formId, String args, boolean enable) {
        return row("mc_service_forbidden", "cluster", env, "tenant", tenant.getId(), "datacenter", dc, "formid", formId,
                "type", "1", "funkeyparams", "save", "funmethodnameparams", "itemClick", "funargsparams", args,
                "enable", enable, "starttime", new Date());
    }

    /**
     * Null notes print as "null" and the list keeps the order stored in the node.
     */
    private List<String> zk(long dc) throws Exception {
        return ForBiddenService.getServiceForbiddenInfo(tenant, dc).stream()
                .map(i -> i.getFormId() + "/" + i.getEnable() + "/" + i.getNotes()).collect(Collectors.toList());
    }

    /**
     * Sorted by formid; an empty funargsparams shows as nothing between the slashes, as in
     * "f2//null".
     */
    private List<String> db() {
        return QueryServiceHelper.query("mc_service_forbidden", "formid,funargsparams,notes",
                        new QFilter[]{new QFilter("tenant", "=", tenant.getId())}, "formid").stream()
                .map(o -> o.getString("formid") + "/" + o.getString("funargsparams") + "/" + o.getString("notes"))
                .collect(Collectors.toList());
    }

    @Test
    public void savesToZkAndSyncsZkToDb() throws Exception {
        tenant("fb1");
        DynamicObject a = ban(dc1, "f1", "x,y", true);
        DynamicObject b = ban(dc1, "f2", "", false);
        DynamicObject c = ban(dc2, "f3", "z", true);
        ban(dc2, "f4", "", true);
        // The f4 row is saved only in the database and never written to ZooKeeper.
        ForBiddenService.saveForBiddenInfo2Zk(Arrays.asList(a, b, c));
        a.set("notes", "again");
        // Saving a again replaces its entry rather than adding one, and the updated entry now
        // comes after f2.
        ForBiddenService.saveForBiddenInfo2Zk(Collections.singletonList(a));
        assertEquals(Arrays.asList("f2/false/null", "f1/true/again"), zk(dc1));
        // Three is a, b and c across both data centers; f4 was never sent.
        assertEquals(3, ForBiddenService.getServiceForbiddenInfo(tenant).size());
        // An unknown data center yields an empty list, not an error.
        assertTrue(ForBiddenService.getServiceForbiddenInfo(tenant, -1L).isEmpty());

        // Afterwards the tenant's rows match ZooKeeper exactly: f4 is gone and a carries the notes
        // "again".
        ForBiddenService.syncZk2Db(tenant);
        assertEquals(Arrays.asList("f1/x,y/again", "f2//null", "f3/z/null"), db());
    }

    @Test
    public void deletesTenantBansFromZkAndDb() throws Exception {
        tenant("fb2");
        DynamicObject a = ban(dc1, "f1", "", true);
        DynamicObject b = ban(dc1, "f2", "", true);
        DynamicObject c = ban(dc2, "f3", "", true);
        ForBiddenService.saveForBiddenInfo2Zk(Arrays.asList(a, b));
        Map<Long, List<DynamicObject>> byDc = new HashMap<>();
        byDc.put(dc1, Collections.singletonList(a));
        byDc.put(dc2, Collections.singletonList(c));
        // c was never saved to ZooKeeper, yet afterwards the dc2 node exists. Its path is the root
        // "/kd", env number "dev", then tenant number plus data-center id.
        ForBiddenService.delTenantForBiddenInfoByIdFromZk(byDc);
        assertEquals(Collections.singletonList("f2/true/null"), zk(dc1));
        assertTrue(new DefaultZookeeperSender(id(env)).checkExists("/kd/dev/config/common/prop/fb2" + dc2 + ".forbiddenprop"));

        // Deleting by row ids removes a and c and leaves only f2.
        ForBiddenService.delTenantForBiddenInfoFromDb(Arrays.asList(id(a), id(c)));
        assertEquals(Collections.singletonList("f2//null"), db());
        // Deleting by tenant id removes whatever rows the tenant still has.
        ForBiddenService.delTenantForBiddenInfoFromDb(tenant.getId());
        assertTrue(db().isEmpty());
    }

    @Test
    public void editsStateInDbAndZkButNotTwice() throws Exception {
        tenant("fb3");
        DynamicObject a = ban(dc1, "f1", "", false);
        DynamicObject b = ban(dc1, "f2", "", false);
        // Takes primary keys, flips enable in the database and writes both bans to the dc1 node.
        ForBiddenService.editStateById(Arrays.asList(a.getPkValue(), b.getPkValue()), true);
        assertEquals(Arrays.asList("f1/true/null", "f2/true/null"), zk(dc1));
        assertEquals(2, QueryServiceHelper.query("mc_service_forbidden", "id",
                new QFilter[]{new QFilter("tenant", "=", tenant.getId()), new QFilter("enable", "=", true)}).size());
        // Enabling an already enabled ban again is refused with error code "609".
        try {
            ForBiddenService.editStateById(Collections.singletonList(a.getPkValue()), true);
            fail();
        } catch (KDException e) {
            assertEquals("609", e.getErrorCode().getCode());
        }
    }

    @Test
    public void checksDuplicates() {
        tenant("fb4");
        // The info is built from a saved row, so an identical row exists; changing only the type
        // to "0" no longer matches, so type is part of the duplicate check.
        ServiceForbiddenInfo info = ServiceForbiddenInfo.transform(ban(dc1, "f1", "x,y", true));
        assertTrue(ForBiddenService.checkExists(info));
        info.setType("0");
        assertFalse(ForBiddenService.checkExists(info));
    }

    @Test
    public void refusesNodesOverOneMegabyte() throws Exception {
        tenant("fb5");
        ServiceForbiddenInfo info = new ServiceForbiddenInfo();
        // 1 << 20 gives 1,048,576 characters of notes, which pushes the serialized node past one
        // megabyte.
        info.setNotes(String.join("", Collections.nCopies(1 << 20, "n")));
        try {
            // The error message must name the tenant number followed by the data-center id, and
            // nothing may reach the node.
            ForBiddenService.saveForBiddenInfo2Zk(Collections.singletonList(info), id(env), "fb5", dc1);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().contains("fb5" + dc1));
        }
        assertTrue(zk(dc1).isEmpty());
    }

    @Test
    public void getsFormFunctionsWithToken() {
        tenant("fb6");
        // The peer knows an account for fb6 only in dc1.
        peer.addAccount("fb6", String.valueOf(dc1));
        peer.forms.put("f1", JSON.parseObject("{\"formId\":\"f1\",\"functions\":[{\"key\":\"save\"},{\"key\":\"submit\"}]}"));
        // Both listed functions, save and submit, are returned.
        assertEquals(2, ForBiddenService.getFormFunctions("f1", id(env), "fb6", dc1).getFunctions().size());
        // An unknown form (f9) and a data center without an account (dc2) must each raise
        // KDException.
        for (Object[] bad : new Object[][]{{"f9", dc1}, {"f1", dc2}}) {
            try {
                ForBiddenService.getFormFunctions((String) bad[0], id(env), "fb6", (Long) bad[1]);
                fail();
            } catch (KDException expected) {
            }
        }
    }
}
