/*
 * Tests DbExecHelper creating a data center's databases from a dump and a procedure script with
 * psql and pg_restore, and then checking that the databases and their procedures exist. It also
 * tests DbStatusUpdater marking each database valid or invalid. Everything runs against a
 * PostgreSQL server run by PgServer, and the test builds a console directory layout in a temp
 * home, pointing user.dir at it before any helper runs.
 */
package kd.bos.mc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.service.DataCenterService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.Test;

/** DbExecHelper and DbStatusUpdater on a data center's databases, against a real PostgreSQL server. */
public class DbExecHelperTest {

    /**
     * Stops the shared server once, after all tests of the class.
     */
    @AfterClass
    public static void stop() {
        PgServer.stop();
    }

    private static DynamicObject save(String entity, Object... fields) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fields.length; i += 2) {
            o.set((String) fields[i], fields[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    @Test
    public void createsChecksAndUpdatesStatusOfDataCenterDatabases() throws Exception {
        PgServer.start();
        // the console's directory (tools beside it), the scripts in ../db/ierp and ../db/mc/proc
        File home = Files.createTempDirectory("mc-home").toFile();
        File app = new File(home, "app");
        File tools = new File(app, "tools");
        File ierp = new File(home, "db/ierp");
        File proc = new File(home, "db/mc/proc");
        assertTrue(tools.mkdirs() && ierp.mkdirs() && proc.mkdirs());
        for (String p : new String[]{"psql", "pg_restore"}) {
            // Links the server's own client binaries into tools so the helper runs them from
            // there.
            Files.createSymbolicLink(new File(tools, p).toPath(), new File(PgServer.pg(p)).toPath());
        }
        // Set after the layout is built, so the helper resolves tools and ../db from app.
        System.setProperty("user.dir", app.getPath());
        PgServer.client("psql", "-d", "postgres", "-c", "create database mc_src");
        PgServer.client("psql", "-d", "mc_src", "-c", "create table t_org_org (fid bigint)");
        // The dump is taken in custom format (-Fc) from mc_src, whose single table t_org_org is
        // what the restored databases hold.
        PgServer.client("pg_dump", "-Fc", "-f", new File(ierp, "ierp_sys.dump").getPath(), "mc_src");
        // The procedure script only creates an empty p_AlterColumn.
        FileUtils.write(new File(proc, "postgresql.sql"), "CREATE PROCEDURE p_AlterColumn(a text, b text, c text, d text, e text, f text)"
                + " LANGUAGE plpgsql AS $$ BEGIN NULL; END $$;", "UTF-8");

        long connId = PgServer.saveConnection(PgServer.HOST + ":" + PgServer.port, PgServer.PASSWORD);
        long dcId = (Long) save("mc_datacenter_entity", "number", "dc1").getPkValue();
        save("mc_datacenter_db_entity", "datacenterid", dcId, "dbconnectionid", connId, "dbname", "mc_sys", "number", "sys");
        save("mc_datacenter_db_entity", "datacenterid", dcId, "dbconnectionid", connId, "dbname", "mc_bos", "number", "bos");
        // Two database rows on the same connection: mc_sys (number sys) and mc_bos (number bos).
        List<DataBase> dbs = DataCenterService.getDataCenterById(dcId).getDataBaseList();

        List<String> logs = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        DbExecHelper.createDataBases(dbs, logs::add, progress::add);
        // With two databases, the progress callback receives 50 and then 99.
        assertEquals(Arrays.asList(50, 99), progress);
        assertTrue(logs.get(logs.size() - 1).endsWith("所有脚本文件执行完成。"));
        // mc_sys passes the check with its number list ["sys"], while mc_nosuch returns false
        // instead of throwing.
        assertTrue(DbExecHelper.dbExists(connId, "mc_sys", Collections.singletonList("sys")));
        assertTrue(DbExecHelper.dbExistsIgnoredFailed(connId, "mc_bos"));
        assertFalse(DbExecHelper.dbExistsIgnoredFailed(connId, "mc_nosuch"));

        // the restored instance has no procedures; the one without scripts got p_AlterColumn
        List<String> missing = DbExecHelper.checkProcedures(dcId);
        assertEquals(2, missing.size());
        assertTrue(missing.get(0).startsWith("实例[mc_sys]缺少存储过程[") && missing.get(0).contains("p_AlterColumn"));
        assertTrue(missing.get(1).startsWith("实例[mc_bos]缺少存储过程[") && !missing.get(1).contains("p_AlterColumn")
                && missing.get(1).contains("p_DropIdx"));

        // a status run over the data center's databases and one on a server that is down
        int closed;
        // Binding port 0 and closing the socket yields a local port with nothing listening, which
        // serves as a server that is down.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        long downId = PgServer.saveConnection(PgServer.HOST + ":" + closed, PgServer.PASSWORD);
        DataBase down = new DataBase(downId, "down", "mc_sys", Collections.emptyList());
        // gone is on the live server but names a database that was never created.
        DataBase gone = new DataBase(connId, "gone", "mc_gone", Collections.singletonList("sys"));
        DbStatusUpdater updater = DbStatusUpdater.get(dcId);
        // Databases are registered under two keys and checked together in one run, and getDbs
        // returns all of them.
        updater.setDbs(1L, DataCenterService.getDataCenterById(dcId).getDataBaseList());
        updater.setDbs(2L, Arrays.asList(down, gone));
        assertFalse(updater.finished());
        updater.run();
        assertTrue(updater.finished());
        for (DataBase db : updater.getDbs()) {
            // Only mc_sys and mc_bos on the live connection exist; down and gone are marked
            // invalid.
            boolean exist = db.getDbinstance().matches("mc_sys|mc_bos") && db != down;
            assertEquals(db.getDbName(), exist, db.isExist());
            assertEquals(exist ? DbStatusUpdater.STATUS_VALID : DbStatusUpdater.STATUS_INVALID, db.getStatus());
        }
        try {
            // A direct check on the down connection throws ConnectException with the fixed
            // connection-failure message.
            DbExecHelper.dbExists(downId, "mc_sys", Collections.emptyList());
            fail();
        } catch (ConnectException e) {
            assertEquals("数据库服务连接异常，后续同一数据源不重复执行", e.getMessage());
        }
        FileUtils.deleteQuietly(home);
    }
}
