/*
 * Tests that DbStatusUpdater remembers a data source that refused a connection and skips it in
 * later runs, even after its record points at a live server. DbExecHelper.dbExists, by contrast,
 * checks that source again directly.
 */
package kd.bos.mc.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.DataBase;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.junit.AfterClass;
import org.junit.Test;

/** DbStatusUpdater against a real PostgreSQL server: a data source that refused once stays failed. */
public class DbStatusUpdaterTest {

    @AfterClass
    public static void stop() {
        PgServer.stop();
    }

    @Test
    public void refusedDataSourceIsNotAskedAgainInLaterRuns() throws Exception {
        PgServer.start();
        String server = PgServer.HOST + ":" + PgServer.port;
        int closed;
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        long refused = PgServer.saveConnection(PgServer.HOST + ":" + closed, PgServer.PASSWORD);
        long live = PgServer.saveConnection(server, PgServer.PASSWORD);
        // get returns one instance per key, and a run with no databases set completes.
        DbStatusUpdater updater = DbStatusUpdater.get(-7L);
        assertSame(updater, DbStatusUpdater.get(-7L));
        updater.run();
        updater.setDbs(1L, Arrays.asList(new DataBase(refused, "r", "postgres", Collections.emptyList()),
                new DataBase(live, "l", "postgres", Collections.emptyList())));
        updater.run();
        // The refused connection reads as not existing, and the live one as existing.
        assertEquals(Arrays.asList(false, true), exist(updater));

        // the refused record now points at the running server; a direct check reaches it, the updater does not
        DynamicObject conn = BusinessDataServiceHelper.loadSingle(refused, "mc_dbconnection_entity");
        conn.set("ip", server);
        SaveServiceHelper.save(new DynamicObject[]{conn});
        assertTrue(DbExecHelper.dbExists(refused, "postgres", Collections.emptyList()));
        // clearDbs drops the first list, so the second run sees only the three databases under key
        // 2.
        updater.clearDbs();
        // The third entry is the live postgres database checked with ["sys"], which reads as not
        // existing.
        updater.setDbs(2L, Arrays.asList(new DataBase(refused, "r", "postgres", Collections.emptyList()),
                new DataBase(live, "l", "postgres", Collections.emptyList()),
                new DataBase(live, "no table", "postgres", Collections.singletonList("sys"))));
        updater.run();
        assertTrue(updater.finished());
        // The refused source stays false and invalid, although its record now reaches the running
        // server.
        assertEquals(Arrays.asList(false, true, false), exist(updater));
        assertEquals(DbStatusUpdater.STATUS_INVALID, updater.getDbs().get(0).getStatus());
    }

    /**
     * Collects isExist in getDbs order, for comparison with an expected list.
     */
    private static List<Boolean> exist(DbStatusUpdater updater) {
        List<Boolean> rs = new ArrayList<>();
        for (DataBase db : updater.getDbs()) {
            rs.add(db.isExist());
        }
        return rs;
    }
}
