/*
 * Runs the ZooKeeper senders against a Curator TestingServer that is started once for the class,
 * with configUrl set to it before any test. The tests cover DefaultZookeeperSender reads, writes
 * and deletes, and UpgradeZookeeperSender's signal, cancel and validate nodes. They also try
 * ZookeeperTester and the sender constructor against a server that has been shut down.
 */
package kd.bos.mc.utils.zookeeper;

import kd.bos.exception.KDException;
import org.apache.curator.test.TestingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Senders against a real ZooKeeper on loopback. */
public class ZookeeperSendersTest {

    static TestingServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = new TestingServer(true);
        // Set in the class setup so the property is in place before any test runs.
        System.setProperty("configUrl", server.getConnectString() + "/kd");
    }

    @AfterClass
    public static void stop() throws Exception {
        server.close();
    }

    @Test
    public void defaultSenderPropsAndLeaves() throws Exception {
        DefaultZookeeperSender sender = new DefaultZookeeperSender("dev", server.getConnectString(), "/kd");
        sender.setCommonPropData("a", "1");
        sender.setCommonVarData("b", "2");
        // Writing this full path overrides what setCommonPropData stored, which shows that common
        // props live under /kd/dev/config/common/prop.
        sender.setData("/kd/dev/config/common/prop/a", "3");
        assertEquals("3", sender.getCommonPropData("a"));
        assertEquals("x", sender.getDataOrDefault("/kd/none", "x"));
        assertEquals(2, sender.getChildren("/kd/dev/config/").size());
        // Deleting the config node removes its children too, so common is gone afterwards.
        sender.delete("/kd/dev/config");
        assertFalse(sender.checkExists("/kd/dev/config/common"));
        try {
            sender.getData("");
            fail();
        } catch (KDException expected) {
        }
    }

    @Test
    public void upgradeNodes() {
        UpgradeZookeeperSender sender = UpgradeZookeeperSender.getInstance();
        sender.createSignalEphemeralNode(11L);
        sender.createSignalEphemeralNode(12L);
        sender.createCancelEphemeralNode(11L);
        assertTrue(sender.checkSignalExists(12L));
        assertTrue(sender.getUpgradeIds().contains(11L));
        // After two signal nodes and one cancel node, two ids are reported.
        assertEquals(2, sender.getUpgradeIds().size());
        sender.delSignalEphemeralNode(12L);
        assertFalse(sender.checkSignalExists(12L));
        assertTrue(sender.checkCancelExists(11L));
        assertFalse(sender.checkValidateExists(5L));
    }

    @Test
    public void testerAndUnavailableServer() throws Exception {
        assertTrue(new ZookeeperTester(server.getConnectString()).test());
        // A second server is started and closed at once, so its connect string points at a port
        // where nothing listens.
        TestingServer other = new TestingServer(true);
        String url = other.getConnectString();
        other.close();
        assertFalse(new ZookeeperTester(url).test());
        try {
            // The constructor connects right away and throws KDException when it cannot.
            new DefaultZookeeperSender("dev", url, "/kd");
            fail();
        } catch (KDException expected) {
        }
    }
}
