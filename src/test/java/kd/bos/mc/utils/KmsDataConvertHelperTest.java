/*
 * Tests KmsDataConvertHelper re-encrypting stored secrets with the KMS encrypter, both in database
 * rows (cluster, machine, connection, common and self configuration) and in the console's own
 * ZooKeeper nodes under the common prop and var paths. The ZooKeeper is an in-process Curator
 * TestingServer, and the running custom encrypt config is "kms-a"; both are set before
 * SelfZookeeperSender.getInstance is first called. Values written with enc use the current
 * encrypter, and a converted value must equal KMS.encode of the same plain text. A failing step
 * leaves the earlier database and ZooKeeper changes undone.
 */
package kd.bos.mc.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.KmsEncrypter;
import kd.bos.mc.utils.zookeeper.SelfZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Re-encryption to the KMS encrypter of stored rows and of the console's own ZooKeeper nodes. */
public class KmsDataConvertHelperTest {

    /**
     * System property naming the running custom encrypt config, which convert compares against
     * setCustomConfig.
     */
    static final String CONF = "kd.bos.encrypt.CustEncryptConfig";
    static final Encrypter KMS = new KmsEncrypter();
    static TestingServer server;
    static SelfZookeeperSender zk;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestingServer(true);
        // Points configUrl at the test server with a /kd root before the sender is created.
        System.setProperty("configUrl", server.getConnectString() + "/kd");
        System.setProperty(CONF, "kms-a");
        RequestContext.create().setTenantId("t1");
        zk = SelfZookeeperSender.getInstance();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    private static String enc(String s) {
        return Encrypters.encode(s);
    }

    private static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Reads one field of the row with the given id through the query service.
     */
    private static String value(String entity, String field, Object id) {
        return QueryServiceHelper.queryOne(entity, field, new QFilter[]{new QFilter("id", "=", id)}).getString(field);
    }

    @Test
    public void convertReencryptsStoredSecretsAndOwnZkNodes() throws Exception {
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        env.set("zkpassword", enc("zk"));
        DynamicObjectCollection rows = env.getDynamicObjectCollection("entryentity");
        DynamicObject flagged = rows.addNew();
        flagged.set("isencrypt", true);
        flagged.set("value", enc("a"));
        flagged.set("value_tag", enc("a"));
        DynamicObject url = rows.addNew();
        // A plain redis url with an encrypted password embedded after "p="; only that part is
        // expected to change.
        url.set("value", "redis://h:6379?p=" + enc("r"));
        url.set("value_tag", "plain");
        // A row with a value_tag but no value.
        rows.addNew().set("value_tag", "no value");
        SaveServiceHelper.save(new DynamicObject[]{env});
        // An environment whose zkpassword is empty.
        save("mc_environment_entity", "zkpassword", "");
        DynamicObject m1 = save("mc_machine_entity", "loginpassword", enc("m"), "privatekey_tag", enc("key"));
        DynamicObject m2 = save("mc_machine_entity", "loginpassword", "plainpw");
        DynamicObject db = save("mc_dbconnection_entity", "password", enc("db"));
        DynamicObject c1 = save("common_conf_entity", "isencrypt", true, "value", enc("c"));
        DynamicObject c2 = save("common_conf_entity", "isencrypt", false, "value", enc("x"));
        DynamicObject redis = save("mc_selfconf_entity", "key", "redisurl", "value", "h:6379,pwd=" + enc("s"));
        DynamicObject mq = save("mc_selfconf_entity", "key", "mqpassword", "value", enc("q"));
        String prop = zk.getCommonPropPath();
        String var = zk.getCommonVarPath();
        // The tenant data holds an instancelist with a dbpassword, an esloginfo with a passwd, and
        // a second data center with no secrets.
        zk.setData(prop + "mc.tenant.t1.data", "[{\"instancelist\":[{\"dbpassword\":\"" + enc("i")
                + "\"},{\"ip\":\"h\"}],\"esloginfo\":[{\"passwd\":\"" + enc("e") + "\"}]},{\"number\":\"dc2\"}]");
        zk.setData(prop + "redis.properties", "a=1\nurl=h:1," + enc("rp"));
        // The session node holds no secret; only the cache node carries an encrypted part.
        zk.setData(var + "redis.serversForSession.ip_port", "h:2");
        zk.setData(var + "redis.serversForCache.ip_port", "h:3," + enc("rc"));
        zk.setData(var + "mq.server.password", enc("mq"));

        KmsDataConvertHelper helper = new KmsDataConvertHelper(KmsEncrypter.class.getName());
        helper.setCustomConfig("kms-a");
        helper.convert();

        // The summary gives a count per area, and its total is 2 + 2 + 1 + 1 + 5 = 11.
        assertEquals("集群管理：2\n机器管理：2\n数据库管理：1\n公共配置：1\n自身ZooKeeper：5\n执行总数：11", helper.getExecutedResult());
        assertEquals(KMS.encode("zk"), value("mc_environment_entity", "zkpassword", env.getPkValue()));
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(env.getPkValue(), "mc_environment_entity");
        rows = saved.getDynamicObjectCollection("entryentity");
        // The flagged row's value_tag is rewritten with the KMS encoding.
        assertEquals(KMS.encode("a"), rows.get(0).getString("value_tag"));
        assertEquals("redis://h:6379?p=" + KMS.encode("r"), rows.get(1).getString("value"));
        // value_tag "plain" is left as it was, while the encrypted part of value is replaced.
        assertEquals("plain", rows.get(1).getString("value_tag"));
        assertEquals(KMS.encode("key"), value("mc_machine_entity", "privatekey_tag", m1.getPkValue()));
        // A plain login password is not touched.
        assertEquals("plainpw", value("mc_machine_entity", "loginpassword", m2.getPkValue()));
        assertEquals(KMS.encode("db"), value("mc_dbconnection_entity", "password", db.getPkValue()));
        assertEquals(KMS.encode("c"), value("common_conf_entity", "value", c1.getPkValue()));
        // This row is not flagged isencrypt, so its value keeps the old encoding.
        assertEquals(enc("x"), value("common_conf_entity", "value", c2.getPkValue()));
        assertEquals("h:6379,pwd=" + KMS.encode("s"), value("mc_selfconf_entity", "value", redis.getPkValue()));
        assertEquals(KMS.encode("q"), value("mc_selfconf_entity", "value", mq.getPkValue()));
        String tenant = zk.getData(prop + "mc.tenant.t1.data");
        assertTrue(tenant.contains(KMS.encode("i")) && tenant.contains(KMS.encode("e")) && tenant.contains("dc2"));
        // Only the encrypted tail of the url line changes, and a=1 stays as it was.
        assertEquals("a=1\nurl=h:1," + KMS.encode("rp"), zk.getData(prop + "redis.properties"));
        assertEquals("h:3," + KMS.encode("rc"), zk.getData(var + "redis.serversForCache.ip_port"));
        assertEquals(KMS.encode("mq"), zk.getData(var + "mq.server.password"));
    }

    @Test
    public void refusesCustomConfigOtherThanTheRunningOne() throws Exception {
        KmsDataConvertHelper helper = new KmsDataConvertHelper(KmsEncrypter.class.getName());
        // kms-b differs from the running kms-a, so convert stops with a mismatch message.
        helper.setCustomConfig("kms-b");
        try {
            helper.convert();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("不一致"));
        }
    }

    @Test
    public void failureRollsBackEarlierSteps() throws Exception {
        DynamicObject db = save("mc_dbconnection_entity", "password", enc("db2"));
        // An empty tenant node makes convert fail; the connection saved above must still hold its
        // old password, so the database changes were undone.
        zk.setData(zk.getCommonPropPath() + "mc.tenant.t1.data", "");
        KmsDataConvertHelper helper = new KmsDataConvertHelper(KmsEncrypter.class.getName());
        try {
            helper.convert();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("租户信息"));
        }
        assertEquals(enc("db2"), value("mc_dbconnection_entity", "password", db.getPkValue()));
        // A login password of "{enc}not-base64" makes convert fail with that value quoted in
        // brackets.
        DynamicObject bad = save("mc_machine_entity", "loginpassword", "{enc}not-base64");
        try {
            helper.convert();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("[{enc}not-base64]"));
        }
        // Removes both rows so the next convert gets past the database steps.
        DB.execute(DBRoute.base, "DELETE FROM T_MC_MACHINE_ENTITY WHERE FID = ?", new Object[]{bad.getPkValue()});
        DB.execute(DBRoute.base, "DELETE FROM T_MC_DBCONNECTION_ENTITY WHERE FID = ?", new Object[]{db.getPkValue()});

        // a later ZooKeeper step fails: the node already written gets its old data back
        String tenant = "[{\"instancelist\":[{\"dbpassword\":\"" + enc("i2") + "\"}]}]";
        zk.setData(zk.getCommonPropPath() + "mc.tenant.t1.data", tenant);
        // The tenant node is valid again, but the empty redis.properties makes a later step fail,
        // so the tenant node already converted must get its old data back.
        zk.setData(zk.getCommonPropPath() + "redis.properties", "");
        try {
            helper.convert();
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("Redis"));
        }
        assertEquals(tenant, zk.getData(zk.getCommonPropPath() + "mc.tenant.t1.data"));
    }
}
