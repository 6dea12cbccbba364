package kd.bos.mc.utils.zookeeper;

import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * The console's own environment: the instance's configUrl ZooKeeper, with the cluster name as
 * environment number, so its paths follow the platform's zkrootpath/{cluster}/ layout.
 */
public class SelfZookeeperSender extends DefaultZookeeperSender {

    private static class SingletonHolder {
        static SelfZookeeperSender sender = new SelfZookeeperSender(System.getProperty("configUrl"));
    }

    public static SelfZookeeperSender getInstance() {
        return SingletonHolder.sender;
    }

    private SelfZookeeperSender(String configUrl) {
        super(Instance.getClusterName(), configUrl, ZKFactory.getZkRootPath(configUrl));
    }
}
