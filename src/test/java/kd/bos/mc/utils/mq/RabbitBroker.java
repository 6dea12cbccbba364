/*
 * Starts a private RabbitMQ node for one test class. It checks that the server script exists and
 * starts its own epmd on a free loopback port. Environment variables point every data, log, config
 * and pid path of rabbitmq-server at a temp folder. It then polls the output log until the start
 * message appears. port is the AMQP port that clients use. close() stops the server's child
 * processes, the server and epmd, in that order, and then deletes the folder.
 */
package kd.bos.mc.utils.mq;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * A RabbitMQ broker (Debian's rabbitmq-server) started in a temp folder on loopback, with its own
 * epmd, for one test class; user guest/guest, virtual host "/".
 */
class RabbitBroker implements AutoCloseable {
    private static final String BIN = "/usr/lib/rabbitmq/bin/rabbitmq-server";
    private final File dir;
    private final Process epmd;
    private final Process broker;
    final int port;

    RabbitBroker() throws Exception {
        if (!new File(BIN).canExecute()) {
            throw new IllegalStateException(BIN + " is missing: apt-get install rabbitmq-server");
        }
        dir = Files.createTempDirectory("mc-rabbit").toFile();
        port = freePort();
        int epmdPort = freePort();
        // A separate epmd on its own port keeps the node away from any epmd already running.
        // ERL_EPMD_PORT below points the node at it.
        epmd = new ProcessBuilder("epmd", "-port", String.valueOf(epmdPort), "-address", "127.0.0.1")
                .redirectErrorStream(true).redirectOutput(new File(dir, "epmd.log")).start();
        FileUtils.writeStringToFile(new File(dir, "enabled_plugins"), "[].", "UTF-8");
        ProcessBuilder pb = new ProcessBuilder(BIN).redirectErrorStream(true).redirectOutput(new File(dir, "out.log"));
        Map<String, String> env = pb.environment();
        // HOME is the temp folder, so the Erlang cookie is written there and not in the user's
        // home.
        env.put("HOME", dir.getPath());
        env.put("ERL_EPMD_PORT", String.valueOf(epmdPort));
        // The node name carries the AMQP port, so brokers started on different ports get distinct
        // names.
        env.put("RABBITMQ_NODENAME", "mctest" + port + "@localhost");
        env.put("RABBITMQ_NODE_IP_ADDRESS", "127.0.0.1");
        env.put("RABBITMQ_NODE_PORT", String.valueOf(port));
        env.put("RABBITMQ_DIST_PORT", String.valueOf(freePort()));
        env.put("RABBITMQ_MNESIA_BASE", dir + "/mnesia");
        env.put("RABBITMQ_LOG_BASE", dir + "/log");
        env.put("RABBITMQ_ENABLED_PLUGINS_FILE", dir + "/enabled_plugins");
        env.put("RABBITMQ_CONFIG_FILE", dir + "/rabbitmq");
        env.put("RABBITMQ_PID_FILE", dir + "/pid");
        broker = pb.start();
        // Polls every 500 ms for up to 60 s, and gives up early if the server process has exited.
        long end = System.currentTimeMillis() + 60_000;
        while (!started()) {
            if (System.currentTimeMillis() > end || !broker.isAlive()) {
                close();
                throw new IllegalStateException("rabbitmq-server did not start, see " + dir);
            }
            Thread.sleep(500);
        }
    }

    private boolean started() throws IOException {
        File out = new File(dir, "out.log");
        return out.exists() && FileUtils.readFileToString(out, "UTF-8").contains("Starting broker... completed");
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Override
    public void close() throws Exception {
        // Child processes are stopped first so none outlive the script. Each waitFor lets its
        // process end before the folder is deleted.
        broker.descendants().forEach(ProcessHandle::destroy);
        broker.destroy();
        broker.waitFor();
        epmd.destroy();
        epmd.waitFor();
        FileUtils.deleteQuietly(dir);
    }
}
