package kd.bos.mc.utils.zookeeper;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;

/**
 * Tells whether a zk url can be connected to within a few seconds.
 */
public class ZookeeperTester {

    private final String zkUrl;

    public ZookeeperTester(String zkUrl) {
        this.zkUrl = zkUrl;
    }

    public boolean test() {
        try (CuratorFramework client = ZooKeeperFactory.newClient(zkUrl, 3000)) {
            client.start();
            return client.blockUntilConnected(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            return false;
        }
    }
}
