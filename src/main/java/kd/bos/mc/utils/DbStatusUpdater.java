/*
 * Keeps one status updater per data center id, which collects batches of databases and, when run,
 * probes each through DbExecHelper.dbExists and records its existence, status code and finished
 * flag. Callers obtain the updater with get, add batches with setDbs, run it, then poll finished.
 * Data sources whose connection failed are remembered in failedServerList across runs, since
 * clearDbs empties only the batches.
 */
package kd.bos.mc.utils;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;

import org.slf4j.Logger;

public class DbStatusUpdater implements Runnable {
    private long dcId;

    /**
     * store the dbs, keyed by the timestamp they were submitted with.
     */
    private Map<Long, List<DataBase>> dbs;

    /**
     * ids of data sources whose connection failed.
     */
    private Set<Long> failedServerList;


    public static final String STATUS_INVALID  = "1";

    public static final String STATUS_VALID  = "2";


    /**
     * Holds the single updater per data center id, created on the first get for that id.
     */
    private static Map<Long, DbStatusUpdater> CURRENT_POOL = new HashMap<>();


    private static final Logger LOGGER = LoggerBuilder.getLogger(DbStatusUpdater.class);


    private DbStatusUpdater(long dcId) {
        this.dcId = dcId;
        this.dbs = new HashMap<>(32);
        this.failedServerList = new HashSet<>(4);
    }

    /**
     * A batch submitted with an existing timestamp replaces the earlier one.
     */
    public void setDbs(long ts, List<DataBase> dbs) {
        this.dbs.put(ts, dbs);
    }

    public List<DataBase> getDbs() {
        // Returns a new flat list of all batches, in the map's iteration order.
        List<DataBase> rs = new ArrayList<>(32);
        for (List<DataBase> data : dbs.values()) {
            rs.addAll(data);
        }
        return rs;
    }

    public void clearDbs() {
        this.dbs.clear();
    }


    public static synchronized DbStatusUpdater get(long dcId) {
        DbStatusUpdater updater =  CURRENT_POOL.get(dcId);
        if (Objects.nonNull(updater)) {
            return updater;
        }

        updater = new DbStatusUpdater(dcId);
        CURRENT_POOL.put(dcId, updater);
        return updater;
    }

    @Override
    public void run() {

        // With no batches, nothing is marked finished.
        if (dbs.isEmpty()) {
            LOGGER.info(ResManager.loadKDString("更新分库状态线程结束，当前无可用分库信息。", "DbStatusUpdater_0", "bos-mc-core", new Object[0]));
            return;
        }

        List<DataBase> allDbs = getDbs();

        for (DataBase db : allDbs) {
            boolean exist = getDbExist(failedServerList, db);
            db.setExist(exist);
            db.setStatus(exist ? STATUS_VALID : STATUS_INVALID);
            db.setFinished(true);
        }
    }

    public boolean finished() {
        List<DataBase> allDbs = getDbs();
        for (DataBase db : allDbs) {
            // An empty set of databases counts as finished.
            if (!db.isFinished()) {
                return false;
            }
        }
        return true;
    }



    private static boolean getDbExist(Set<Long> failedServerList, DataBase db) {
        long dbId = db.getDbId();
        // A data source that already failed to connect is not contacted again, and its databases
        // report false at once.
        if (failedServerList.contains(dbId)) {
            return false;
        }
        try {
            return DbExecHelper.dbExists(dbId, db.getDbinstance(), db.getIds());
        } catch (ConnectException e) {
            LOGGER.error(e.getMessage());
            // Only a connection failure marks the data source as failed; other errors leave later
            // databases on it to be tried.
            failedServerList.add(dbId);
        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return false;
    }


}
