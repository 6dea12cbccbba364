/*
 * Exercises the deployers that write environment, tenant, ES, monitor and cluster config into
 * ZooKeeper, using one embedded Curator TestingServer. Each test creates rows with the row helper,
 * runs a deployer's doDeploy, and reads the written znodes back through an McDeploySender built
 * from the environment's id. Environment rows point zkurl at the test server and zkrootpath at
 * /cfg/, so data lands under /cfg/<number>/. The compare test then edits ZooKeeper directly and
 * checks what the deployer reports as differing.
 */
package kd.bos.mc.deploy;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.mode.Pair;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.utils.OpenApiHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static kd.bos.mc.service.TenantServiceTest.id;
import static kd.bos.mc.service.TenantServiceTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Deployers writing environments, tenants and common config to a real ZooKeeper on loopback. */
public class DeployersTest {

    /**
     * Started before all tests and closed after them, so znodes from one test stay visible to
     * later ones; each test therefore uses its own environment number.
     */
    static TestingServer server;

    @BeforeClass
    public static void start() throws Exception {
        // Passing true starts the server at once, so getConnectString is usable before any
        // environment row is built.
        server = new TestingServer(true);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    /**
     * Saves a prod environment rooted at /cfg/ on the test server; the number becomes the path
     * segment below that root.
     */
    static DynamicObject env(String number) {
        return row("mc_environment_entity", "number", number, "zkurl", server.getConnectString(),
                "zkrootpath", "/cfg/", "envtype", "prod");
    }

    /**
     * Reloads the saved environment by primary key, giving an object whose entry collections the
     * tests edit and save.
     */
    static DynamicObject load(DynamicObject env) {
        return BusinessDataServiceHelper.loadSingle(env.getPkValue(), "mc_environment_entity");
    }

    /**
     * Maps each compared path to its modify type; a later pair with the same key overwrites an
     * earlier one.
     */
    static Map<String, String> report(List<Pair<String, String>> pairs) {
        Map<String, String> res = new HashMap<>();
        for (Pair<String, String> p : pairs) {
            res.put(p.getKey(), p.getModifyType());
        }
        return res;
    }

    @Test
    public void clusterConfigDeployAndCompare() throws Exception {
        // Builds a tree: config under root_id holds the app.properties folder with leaves a=1 and
        // b=2, plus leaves x and y directly.
        DynamicObject config = row("common_conf_entity", "number", "config", "parent", "root_id", "isleaf", false);
        DynamicObject props = row("common_conf_entity", "number", "app.properties", "parent", config.getPkValue().toString(), "isleaf", false);
        row("common_conf_entity", "number", "a", "value", "1", "parent", props.getPkValue().toString(), "isleaf", true);
        row("common_conf_entity", "number", "b", "value", "2", "parent", props.getPkValue().toString(), "isleaf", true);
        DynamicObject x = row("common_conf_entity", "number", "x", "value", "9", "parent", config.getPkValue().toString(), "isleaf", true);
        // Leaf y's value starts with #, and its znode is expected to be empty or missing after
        // deployment.
        row("common_conf_entity", "number", "y", "value", "#off", "parent", config.getPkValue().toString(), "isleaf", true);
        DynamicObject env = load(env("cc1"));
        // An environment entry overriding leaf x; its padded value " 10 " is expected back trimmed
        // as 10.
        DynamicObject entry = env.getDynamicObjectCollection("entryentity").addNew();
        entry.set("confproperty", x);
        entry.set("value", " 10 ");
        McDeploySender sender = new McDeploySender(id(env));
        ClusterConfigDeployer deployer = new ClusterConfigDeployer(sender, env);
        // Keys set as uncompared stay out of the compare report, so common/prop/keep written later
        // must not appear.
        deployer.setUnComparedKeys(Collections.singleton("common/prop/keep"));
        // Custom keys are leaf paths below the root, with folder numbers joined by slashes.
        assertTrue(deployer.initCustomKeys().contains("config/app.properties/a"));
        deployer.doDeploy();
        // A non-leaf folder becomes one node whose content is its leaves as key=value lines joined
        // by the platform line separator.
        assertEquals("a=1" + System.lineSeparator() + "b=2", sender.getData("/cfg/cc1/config/app.properties"));
        assertEquals("10", sender.getData("/cfg/cc1/config/x"));
        assertFalse(sender.getDataOrDefault("/cfg/cc1/config/y").length() > 0);
        // Right after deployment ZooKeeper matches the config, so nothing is reported.
        assertTrue(deployer.getCompareReport().isEmpty());

        // Changes, adds and removes nodes directly, so the report gets one entry of each modify
        // type.
        sender.setData("/cfg/cc1/config/x", "11");
        sender.setData("/cfg/cc1/config/stale", "old");
        sender.setCommonPropData("keep", "k");
        sender.delete("/cfg/cc1/config/app.properties");
        Map<String, String> types = report(deployer.getCompareReport());
        // Expected types: 1 for a changed value (x), 2 for a node only ZooKeeper has (stale), and
        // 0 for a node the config has but ZooKeeper lost (app.properties).
        assertEquals("1", types.get("/cfg/cc1/config/x"));
        assertEquals("2", types.get("/cfg/cc1/config/stale"));
        assertEquals("0", types.get("/cfg/cc1/config/app.properties"));
        // Exactly three entries, so the uncompared keep key is not among them.
        assertEquals(3, types.size());
    }

    @Test
    public void environmentDeployWritesCoreTenantAndClusterConfig() throws Throwable {
        // Tenant edt1 gets authorisation, a data centre, a page config entry and a vector DB; edt2
        // only belongs to the cluster.
        DynamicObject env = env("ed1");
        DynamicObject t1 = row("mc_tenants", "billno", "edt1", "name", "T1", "cluster", id(env), "signature", "s1");
        RequestContext.create().setUserId("7");
        OpenApiHelper.authorize(Collections.singletonList(id(t1)));
        // Stores the BOS version key with OpenApiHelper.SUPPORT_VERSION, which the OpenAPI
        // property assertion further down relies on.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_SELFCONF_ENTITY (FID, FKEY, FVALUE) VALUES (?, ?, ?)",
                new Object[]{1L, SelfParamsHelper.KEY_BOS_VERSION, OpenApiHelper.SUPPORT_VERSION});
        row("mc_tenants", "billno", "edt2", "name", "T2", "cluster", id(env));
        row("mc_datacenter_entity", "number", "dc1", "name", "DC1", "tenantid", id(t1), "enable", true);
        DynamicObject t1Full = BusinessDataServiceHelper.loadSingle(t1.getPkValue(), "mc_tenants");
        DynamicObject conf = t1Full.getDynamicObjectCollection("entryentity1").addNew();
        conf.set("key", "k1");
        conf.set("value", "v1");
        SaveServiceHelper.save(new DynamicObject[]{t1Full});
        DynamicObject vdb = BusinessDataServiceHelper.newDynamicObject("mc_vector_db_entity");
        // The url is host:port; the deploy splits it, so edt1.milvus.port holds 19530.
        vdb.set("url", "127.0.0.1:19530");
        vdb.set("username", "vu");
        vdb.set("password", "vp");
        DynamicObjectCollection tenants = vdb.getDynamicObjectCollection("tenants");
        tenants.addNew().set("fbasedataid", t1Full);
        SaveServiceHelper.save(new DynamicObject[]{vdb});

        EnvironmentDeployer deployer = new EnvironmentDeployer(load(env));
        // Keys the deployer owns include the portal updating flag and per-tenant milvus keys under
        // config/common/prop/.
        Set<String> keys = deployer.initCustomKeys();
        assertTrue(keys.contains("sys.portal.isUpdating"));
        assertTrue(keys.contains("config/common/prop/edt1.milvus.host"));
        deployer.doDeploy();
        McDeploySender sender = new McDeploySender(id(env));
        // Common properties written include env.type from the row, the tenant id list, per-tenant
        // data-centre data, page config keyed by tenant number, and the milvus port.
        assertEquals("prod", sender.getCommonPropData("env.type"));
        assertTrue(sender.getCommonPropData("mc.tenant.ids").contains("edt2"));
        assertTrue(sender.getCommonPropData("mc.tenant.edt1.data").contains("dc1"));
        assertEquals("v1", sender.getCommonPropData("edt1.k1"));
        assertEquals("19530", sender.getCommonPropData("edt1.milvus.port"));
        // The OpenAPI property value begins with edt1's mc_3rd_ entry as a JSON object.
        assertTrue(sender.getCommonPropData(OpenApiDeployer.PROP_NAME).startsWith("mc_3rd_edt1={"));
        // A fresh deploy leaves nothing to report or compare.
        assertEquals("", deployer.doReport());
        assertTrue(deployer.getCompareList().isEmpty());
    }

    @Test
    public void environmentDeploysUnderItsLinkedZookeeperRecordsRootPath() throws Throwable {
        // zr1 is linked to a ZooKeeper record whose rootpath /zkrec is used instead of its own
        // /cfg/ root; zr2 has no link.
        DynamicObject linked = load(env("zr1"));
        linked.set("zookeeper", row("mc_zookeeper_entity", "rootpath", "/zkrec"));
        SaveServiceHelper.save(new DynamicObject[]{linked});
        DynamicObject own = env("zr2");
        new EnvironmentDeployer(load(linked)).doDeploy();
        new EnvironmentDeployer(load(own)).doDeploy();
        // Built for zr2, but getDataOrDefault takes absolute paths, so both environments on the
        // same server can be read.
        McDeploySender sender = new McDeploySender(id(own));
        // COMMON_PROP is the common-property prefix relative to an environment's root.
        String envType = McDeploySender.COMMON_PROP + "env.type";
        assertEquals("prod", sender.getDataOrDefault("/zkrec/zr1/" + envType));
        // Nothing is written under /cfg/zr1, so the linked root replaces the environment's own
        // root rather than adding to it.
        assertEquals("", sender.getDataOrDefault("/cfg/zr1/" + envType));
        assertEquals("prod", sender.getDataOrDefault("/cfg/zr2/" + envType));
    }

    @Test
    public void tenantPageConfigRemovesMissingKeys() throws Exception {
        DynamicObject env = env("td1");
        // Tenant tdt1 is given page config a=a and b=b in its entryentity1 collection and saved.
        DynamicObject t = row("mc_tenants", "billno", "tdt1", "cluster", id(env));
        DynamicObject full = BusinessDataServiceHelper.loadSingle(t.getPkValue(), "mc_tenants");
        DynamicObjectCollection confs = full.getDynamicObjectCollection("entryentity1");
        for (String k : new String[]{"a", "b"}) {
            DynamicObject c = confs.addNew();
            c.set("key", k);
            c.set("value", k);
        }
        SaveServiceHelper.save(new DynamicObject[]{full});
        McDeploySender sender = new McDeploySender(id(env));
        TenantDbConfigDeployer deployer = new TenantDbConfigDeployer(sender, "tdt1");
        deployer.doDeploy();
        assertEquals("b", sender.getCommonPropData("tdt1.b"));
        DynamicObjectCollection page = BusinessDataServiceHelper.loadSingle(t.getPkValue(), "mc_tenants").getDynamicObjectCollection("entryentity1");
        // Drops b and changes a in a reloaded page collection; after setPageConfigMap, the next
        // deploy uses this page.
        page.remove(1);
        page.get(0).set("value", "a2");
        deployer.setPageConfigMap(page);
        deployer.doDeploy();
        assertEquals("a2", sender.getCommonPropData("tdt1.a"));
        // The key dropped from the page is deleted from ZooKeeper rather than kept with its old
        // value.
        assertEquals("", sender.getDataOrDefault(sender.getCommonPropPath() + "tdt1.b"));
    }

    @Test
    public void esBizDeployWritesOneLinePerDataCenter() throws Exception {
        DynamicObject env = env("es1");
        DynamicObject t = row("mc_tenants", "billno", "est1", "cluster", id(env));
        // Two enabled data centres; only d1 has ES business rows, log with params and noparams
        // without.
        DynamicObject dc1 = row("mc_datacenter_entity", "number", "d1", "tenantid", id(t), "enable", true);
        row("mc_datacenter_entity", "number", "d2", "tenantid", id(t), "enable", true);
        DynamicObject es = row("mc_es_entity", "host", "127.0.0.1", "port", "9200", "username", "e");
        // params is a JSON array of single-key objects, and both entries end up on d1's line
        // together with the ES port.
        row("mc_es_biz", "dc", id(dc1), "number", "log", "es", es, "params", "[{\"shards\":2},{\"replicas\":1}]");
        row("mc_es_biz", "dc", id(dc1), "number", "noparams", "es", es);
        ESBizDeployer deployer = new ESBizDeployer(new McDeploySender(id(env)));
        deployer.setTenantId(id(t));
        deployer.setTenantAlias("est1");
        deployer.doDeploy();
        // Each data centre gives one newline-separated line, so d2 yields a line even without
        // business rows.
        String[] lines = new McDeploySender(id(env)).getCommonPropData("es.biz.est1.properties").split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].contains("\"shards\":2") && lines[0].contains("\"replicas\":1") && lines[0].contains("9200"));
        // A business row without params is written with an empty params object.
        assertTrue(lines[0].contains("noparams") && lines[0].contains("\"params\":{}"));
    }

    @Test
    public void senderRefusesUnknownEnvironmentAndStoppedServer() throws Exception {
        try {
            // An id with no environment row fails in the constructor, with the id in the message.
            new McDeploySender(-7L);
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("-7"));
        }
        // Nothing listens on loopback port 1, so the ZooKeeper connection fails with error code
        // 601.
        DynamicObject env = row("mc_environment_entity", "number", "down1", "zkurl", "127.0.0.1:1", "zkrootpath", "/cfg");
        try {
            new McDeploySender(id(env));
            fail();
        } catch (KDException expected) {
            assertEquals("601", expected.getErrorCode().getCode());
        }
    }

    @Test
    public void monitorDeployNeedsTheMonitorDbName() throws Exception {
        DynamicObject env = env("mon1");
        // With no monitor DB set, the deploy completes without error.
        MonitorDeployer deployer = new MonitorDeployer(new McDeploySender(id(env)));
        deployer.doDeploy();
        // A connection row with no database name, which the next deploy rejects with code 603
        // before writing dbConfig.
        DynamicObject conn = row("mc_dbconnection_entity", "dbtype", "PostgreSQL", "ip", "127.0.0.1", "port", "5432");
        DynamicObject full = load(env);
        full.set("monitordb", conn);
        SaveServiceHelper.save(new DynamicObject[]{full});
        try {
            deployer.doDeploy();
            fail();
        } catch (KDException expected) {
            assertEquals("603", expected.getErrorCode().getCode());
        }
        assertEquals("", new McDeploySender(id(env)).getDataOrDefault("/cfg/mon1/runtime/monitor/config/dbConfig"));
    }
}
