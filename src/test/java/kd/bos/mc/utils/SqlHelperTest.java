/*
 * Runs SqlHelper against the PostgreSQL server from PgServer, which is started once for the class
 * and stopped after it. Each helper is built from a saved connection record whose ip field holds
 * host:port or a comma list of such addresses. The tests cover database and table checks, queries,
 * choosing the writeable node, error reports for a wrong password, a missing database and a down
 * server, connections per thread, and how the mysql import gets its password. The last test checks
 * the backup that truncate keeps, using the base route.
 */
package kd.bos.mc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.MCDBAddress;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** SqlHelper on a tenant database connection, against a real PostgreSQL server. */
public class SqlHelperTest {

    @BeforeClass
    public static void start() throws Exception {
        PgServer.start();
    }

    @AfterClass
    public static void stop() {
        PgServer.stop();
    }

    private static SqlHelper helper(String ip, String password) {
        // The connection record is saved and then loaded back, so SqlHelper reads the same fields
        // a stored record would have.
        return new SqlHelper(BusinessDataServiceHelper.loadSingle(PgServer.saveConnection(ip, password), "mc_dbconnection_entity"));
    }

    private static String server() {
        return PgServer.HOST + ":" + PgServer.port;
    }

    @Test
    public void connectsCreatesQueriesAndFindsTables() throws Exception {
        SqlHelper h = helper(server(), PgServer.PASSWORD);
        // An empty database name gives true on a server that can be reached.
        assertTrue(h.dbExists(""));
        h.exeSql("create database mc_sql");
        assertTrue(h.dbExists("mc_sql"));
        // The key "sys" is found only after t_org_org is created below, while "bos" passes without
        // any table.
        assertFalse(h.tbExists("mc_sql", "sys"));
        assertTrue(h.tbExists("mc_sql", "bos")); // a key with no table of its own
        h.exeSql("mc_sql", "create table t_org_org (fid bigint, fname varchar(20))");
        h.exeSql("mc_sql", "insert into t_org_org values (1, 'a'), (2, 'b')");
        assertTrue(h.tbExists("mc_sql", "sys"));
        List<Map<String, Object>> rows = h.query("mc_sql", "select fid, fname from t_org_org order by fid");
        assertEquals(2, rows.size());
        assertEquals("b", rows.get(1).get("fname"));
        // The bigint column comes back as a Long, so 2L matches and an Integer 2 would not.
        assertEquals(2L, rows.get(1).get("fid"));
    }

    @Test
    public void writeableUrlIsTheNodeThatTakesWrites() throws Exception {
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // The first address has nothing listening and the second is the live server.
        // getWriteableJdbcUrls throws until setWriteable has run; after that the url names the
        // live node.
        SqlHelper h = helper(PgServer.HOST + ":" + closed + "," + server(), PgServer.PASSWORD);
        try {
            h.getWriteableJdbcUrls("mc_w");
            fail();
        } catch (RuntimeException e) {
            assertEquals("No address can be provided.", e.getMessage());
        }
        h.setWriteable();
        assertEquals("jdbc:postgresql://" + server() + "/mc_w", h.getWriteableJdbcUrls("mc_w"));
    }

    @Test
    public void refusedLoginMissingDatabaseAndDownServerAreReported() throws Exception {
        SqlHelper wrong = helper(server(), "wrong-password");
        // A refused login makes dbExists false, and the server's error text is kept under the
        // database name and read back through getErrorMessage.
        assertFalse(wrong.dbExists("postgres"));
        assertTrue(wrong.getErrorMessage("postgres"), wrong.getErrorMessage("postgres")
                .contains("password authentication failed for user \"" + PgServer.USER + "\""));
        try {
            // exeSql raises the same authentication error instead of returning false.
            wrong.exeSql("select 1");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage().contains("password authentication failed"));
        }

        SqlHelper h = helper(server(), PgServer.PASSWORD);
        assertFalse(h.dbExists("mc_nosuch"));
        assertTrue(h.getErrorMessage("mc_nosuch").contains("database \"mc_nosuch\" does not exist"));
        // A name with no recorded error gives the fixed default message.
        assertEquals("暂无异常报告输出，请查看服务日志。", h.getErrorMessage("other"));

        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        SqlHelper down = helper(PgServer.HOST + ":" + closed, PgServer.PASSWORD);
        assertFalse(down.dbExists("postgres"));
        // A server that cannot be reached is reported as "Connect timeout."; trim drops the
        // surrounding whitespace.
        assertEquals("Connect timeout.", down.getErrorMessage("postgres").trim());
    }

    @Test
    public void helpersShareNoConnectionAcrossThreadsAndNoSchema() throws Exception {
        SqlHelper h = helper(server(), PgServer.PASSWORD);
        // The one-element array carries the connection out of the lambda, since a lambda can only
        // use effectively final locals.
        Connection[] other = new Connection[1];
        try (Connection mine = h.getConnection("postgres")) {
            Thread t = new Thread(() -> {
                try {
                    other[0] = h.getConnection("postgres");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            t.start();
            t.join();
            // The other thread gets its own connection rather than the one this thread holds open.
            assertNotSame(mine, other[0]);
            other[0].close();
        }

        List<MCDBAddress> one = Collections.singletonList(new MCDBAddress(PgServer.HOST, 5432));
        // Both helpers use the key "postgresql_shared" with different databases, and a's url still
        // names db_a with the schema as currentSchema, so the second helper changes nothing in a.
        // Port 5432 only appears in the url; no connection is made.
        SqlHelper a = new SqlHelper("postgresql_shared", one, "u", "p", "db_a");
        new SqlHelper("postgresql_shared", one, "u", "p", "db_b");
        assertEquals("jdbc:postgresql://" + PgServer.HOST + ":5432/db_a?currentSchema=s", a.getWriteableJdbcUrls("s"));
    }

    @Test
    public void mysqlImportGivesThePasswordInTheEnvironmentNotTheArguments() throws Exception {
        File dir = Files.createTempDirectory("mc-tools").toFile();
        File args = new File(dir, "args.txt");
        File pwd = new File(dir, "pwd.txt");
        File mysql = new File(dir, "tools/mysql");
        // The script named mysql writes its parent's command line, which is NUL-separated and
        // turned into spaces, plus its own arguments into args.txt, and writes MYSQL_PWD into
        // pwd.txt.
        FileUtils.writeStringToFile(mysql, "#!/bin/sh\n{ cat /proc/$PPID/cmdline; echo \" $*\"; } | tr '\\0' ' ' > '" + args
                + "'\necho \"$MYSQL_PWD\" > '" + pwd + "'\n", StandardCharsets.UTF_8);
        assertTrue(mysql.setExecutable(true));
        String userDir = System.getProperty("user.dir");
        // SqlHelper looks for tools/mysql under user.dir, so the temp directory is set there for
        // the call and the old value is restored in finally.
        System.setProperty("user.dir", dir.getPath());
        try {
            new SqlHelper("mysql", Collections.singletonList(new MCDBAddress(PgServer.HOST, 3306)), "u", "pw-of-u", "")
                    .exeSqlFile("mc_my", new File(dir, "a.sql").getPath());
        } finally {
            System.setProperty("user.dir", userDir);
        }
        String seen = FileUtils.readFileToString(args, StandardCharsets.UTF_8);
        // "-uu" is the -u flag followed by the user "u"; the password must not appear anywhere on
        // either command line.
        assertTrue(seen, seen.contains("-uu") && seen.contains("mc_my") && !seen.contains("pw-of-u"));
        assertEquals("pw-of-u", FileUtils.readFileToString(pwd, StandardCharsets.UTF_8).trim());
        FileUtils.deleteQuietly(dir);
    }

    @Test
    public void truncateKeepsABackupOfTheTable() throws Exception {
        // Two rounds each insert one row and truncate the table. After each round the backup table
        // gives the row from that round, and the source table is empty.
        for (int i = 1; i <= 2; i++) {
            DB.execute(DBRoute.base, "insert into T_MC_DATACENTER_VERSIONS (FID, FVERSION) values (?, ?)", new Object[]{i, "v" + i});
            SqlHelper.truncate("T_MC_DATACENTER_VERSIONS");
            assertEquals("v" + i, DB.query(DBRoute.base, "select FVERSION from T_MC_DATACENTER_VERSIONS_bak",
                    rs -> rs.next() ? rs.getString(1) : null));
            // ResultSet::next is false on an empty result, which is what assertFalse expects after
            // the truncate.
            assertFalse(DB.query(DBRoute.base, "select FID from T_MC_DATACENTER_VERSIONS", java.sql.ResultSet::next));
        }
    }
}
