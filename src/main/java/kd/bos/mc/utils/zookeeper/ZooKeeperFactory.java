/*
 * getZKClient hands out a started, shared client for each exact url string, and newClient turns
 * the url into a connect string plus optional digest credentials.
 */
package kd.bos.mc.utils.zookeeper;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * One started client per zk url; the url is "host:port[,host:port][/root/][?user=u&password=p]".
 */
public class ZooKeeperFactory {

    /**
     * Clients are cached for the life of the program and never closed here. computeIfAbsent
     * creates and starts each one once, even under concurrent calls.
     */
    private static final Map<String, CuratorFramework> CLIENTS = new ConcurrentHashMap<>();

    public static CuratorFramework getZKClient(String zkUrl) {
        return CLIENTS.computeIfAbsent(zkUrl, url -> {
            CuratorFramework client = newClient(url, 3000);
            client.start();
            return client;
        });
    }

    static CuratorFramework newClient(String zkUrl, int timeoutMs) {
        // Everything from the first '/' or '?' is cut off, so
        // "zk1:2181,zk2:2181/kd/?user=u&password=p" connects to "zk1:2181,zk2:2181". Retries start
        // at 500 ms and run up to 3 times.
        CuratorFrameworkFactory.Builder builder = CuratorFrameworkFactory.builder()
                .connectString(zkUrl.split("[/?]")[0])
                .connectionTimeoutMs(timeoutMs)
                .retryPolicy(new ExponentialBackoffRetry(500, 3));
        int q = zkUrl.indexOf('?');
        if (q >= 0) {
            String user = null;
            String password = null;
            for (String kv : zkUrl.substring(q + 1).split("&")) {
                if (kv.startsWith("user=")) {
                    user = kv.substring(5);
                } else if (kv.startsWith("password=")) {
                    password = kv.substring(9);
                }
            }
            // Digest auth "u:p" is added only when both user and password appear; the root path in
            // the url is not used here.
            if (user != null && password != null) {
                builder.authorization("digest", (user + ":" + password).getBytes(StandardCharsets.UTF_8));
            }
        }
        return builder.build();
    }
}
