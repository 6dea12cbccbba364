// Stand-in for the host platform's ZooKeeper client factory: the host's config url
// ("host:port[/root][?user=u&password=p]") gives the client and the root path.
package kd.bos.zk;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZKFactory {

    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    public static CuratorFramework getZKClient(String url) {
        return CLIENTS.computeIfAbsent(url, u -> {
            CuratorFramework client = CuratorFrameworkFactory.newClient(u.split("[/?]")[0], new ExponentialBackoffRetry(500, 3));
            client.start();
            return client;
        });
    }

    public static String getZkRootPath(String url) {
        String path = url.split("\\?")[0];
        int slash = path.indexOf('/');
        path = slash < 0 ? "/" : path.substring(slash);
        return path.endsWith("/") ? path : path + "/";
    }
}
