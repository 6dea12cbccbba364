/*
 * Each JVM starts the server at most once, through start(), which sets port and dir; stop() or the
 * shutdown hook then removes it. Every server program goes through run(), which writes to dir/out,
 * so dir must already be set before run is called. client() uses port to reach the server and
 * passes the password through the environment. saveConnection() only writes the connection record
 * and does not need the server to be running.
 */
package kd.bos.mc.utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.FileUtils;

/**
 * A PostgreSQL server of the machine's install (Debian's postgresql package), in a new data
 * directory under the temp dir, on loopback; settings mc.test.pg.* (see README). As root the
 * server programs run as the postgres user, since initdb refuses root.
 */
final class PgServer {
    /**
     * The host, user, password and program directory each come from a system property when it is
     * set, and otherwise from the default written here; BIN is resolved once, when the class
     * loads.
     */
    static final String HOST = System.getProperty("mc.test.pg.host", "127.0.0.1");
    static final String USER = System.getProperty("mc.test.pg.user", "mc");
    static final String PASSWORD = System.getProperty("mc.test.pg.password", "mc-test-pw");
    static final File BIN = new File(System.getProperty("mc.test.pg.bin", defaultBin()));
    /**
     * The port is 0 until start() sets it; SqlHelperTest reads it to build host:port strings.
     */
    static int port;
    /**
     * dir is non-null exactly while the server is running, and it doubles as the started flag for
     * start() and stop().
     */
    private static Path dir;

    private PgServer() {
    }

    static synchronized void start() throws Exception {
        if (dir != null) {
            return;
        }
        String p = System.getProperty("mc.test.pg.port");
        // A fixed port from mc.test.pg.port is used when set; otherwise a free port on HOST is
        // picked.
        port = p == null ? freePort() : Integer.parseInt(p);
        dir = Files.createTempDirectory("mc-pg");
        // initdb reads the password from this file through --pwfile, so the password is not passed
        // as a command argument.
        Path pw = dir.resolve("pw");
        Files.write(pw, PASSWORD.getBytes(StandardCharsets.UTF_8));
        // When running as root, the postgres user must own the directory and the file before
        // initdb, which runs as that user, can write there.
        chown(dir);
        chown(pw);
        run(pg("initdb"), "-D", dir.resolve("data").toString(), "-U", USER, "--pwfile=" + pw,
                "-A", "scram-sha-256", "-E", "UTF8", "--no-sync");
        // -w waits until the server accepts connections. It listens only on HOST and the given
        // port, and -k puts its Unix socket in the temp directory.
        run(pg("pg_ctl"), "-D", dir.resolve("data").toString(), "-l", dir.resolve("log").toString(), "-w",
                "-o", "-c listen_addresses=" + HOST + " -p " + port + " -k " + dir + " -c fsync=off", "start");
        // The hook stops the server at JVM exit; after an explicit stop(), dir is null, so the
        // hook does nothing.
        Runtime.getRuntime().addShutdownHook(new Thread(PgServer::stop));
    }

    static synchronized void stop() {
        if (dir == null) {
            return;
        }
        try {
            // Immediate mode stops the server without a checkpoint. A failure is swallowed, so the
            // directory is still deleted and dir is cleared.
            run(pg("pg_ctl"), "-D", dir.resolve("data").toString(), "-m", "immediate", "-w", "stop");
        } catch (Exception e) {
            // already stopped
        }
        FileUtils.deleteQuietly(dir.toFile());
        dir = null;
    }

    /** Saves a PostgreSQL connection record (mc_dbconnection_entity), password encrypted, and gives its id. */
    static long saveConnection(String ip, String password) {
        // The "ip" value can carry "host:port", or a comma list of such addresses, which is what
        // SqlHelperTest passes; the record has no separate port field.
        DynamicObject conn = BusinessDataServiceHelper.newDynamicObject("mc_dbconnection_entity");
        conn.set("dbtype", "postgresql");
        conn.set("ip", ip);
        conn.set("username", USER);
        conn.set("password", Encrypters.encode(password));
        SaveServiceHelper.save(new DynamicObject[]{conn});
        return (Long) conn.getPkValue();
    }

    /** Runs a client program (psql, pg_dump) against the server as the test user. */
    static void client(String program, String... args) throws Exception {
        // The connection flags come before the caller's arguments, so the program always targets
        // HOST, port and USER.
        List<String> cmd = new ArrayList<>(Arrays.asList(pg(program), "-h", HOST, "-p", String.valueOf(port), "-U", USER));
        Collections.addAll(cmd, args);
        ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
        pb.environment().put("PGPASSWORD", PASSWORD);
        Process process = pb.start();
        // The merged output is read to the end before waitFor, so a child that fills its pipe
        // cannot block; a non-zero exit throws an IOException with the command and its output.
        String out = org.apache.commons.io.IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException(cmd + ": " + out);
        }
    }

    static String pg(String program) {
        return new File(BIN, program).getPath();
    }

    private static boolean root() {
        return "root".equals(System.getProperty("user.name"));
    }

    private static void chown(Path path) throws Exception {
        if (root()) {
            run("chown", "postgres", path.toString());
        }
    }

    private static void run(String... command) throws Exception {
        List<String> cmd = new ArrayList<>();
        // When running as root, every program except chown runs as postgres through runuser,
        // because initdb refuses root and chown itself needs root.
        if (root() && !"chown".equals(command[0])) {
            cmd.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
        }
        Collections.addAll(cmd, command);
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir.toFile(), "out"))).start();
        if (process.waitFor() != 0) {
            throw new IOException(cmd + " failed: " + FileUtils.readFileToString(new File(dir.toFile(), "out"), StandardCharsets.UTF_8));
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return s.getLocalPort();
        }
    }

    private static String defaultBin() {
        // Picks the directory with the highest number under /usr/lib/postgresql, for example 16
        // before 15; non-digits become 0 before the comparison. With no such directory, or an
        // empty one, it falls back to the fixed path.
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        if (versions == null || versions.length == 0) {
            return "/usr/lib/postgresql/15/bin";
        }
        Arrays.sort(versions, (a, b) -> Integer.compare(Integer.parseInt(b.getName().replaceAll("\\D", "0")),
                Integer.parseInt(a.getName().replaceAll("\\D", "0"))));
        return new File(versions[0], "bin").getPath();
    }
}
