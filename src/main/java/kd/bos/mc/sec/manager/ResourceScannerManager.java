package kd.bos.mc.sec.manager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

import kd.bos.dlock.DLock;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.common.log.LoggerBuilder;

import org.slf4j.Logger;

/**
 * Locks and background runs of the resource sync. Only one sync of an environment runs at a time
 * (getLock). start runs the sync again, one environment after another on a background thread, for
 * every environment that was synced before, so that the profiles follow changes made while the
 * console was down; a failing environment is logged and the next one runs.
 */
public class ResourceScannerManager {
    private static final Logger logger = LoggerBuilder.getLogger(ResourceScannerManager.class);
    private static final String LOCK_PREFIX = "mc/sec/resource/scan/";

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "mc-resource-scanner");
        t.setDaemon(true);
        return t;
    });

    private ResourceScannerManager() {
    }

    public static DLock getLock(long envId) {
        return DLock.create(LOCK_PREFIX + envId);
    }

    public static void start(LongConsumer scan) {
        EXECUTOR.submit(() -> {
            for (long envId : syncedEnvironments()) {
                try {
                    scan.accept(envId);
                } catch (Exception e) {
                    logger.error("resource scan of environment {} failed.", envId, e);
                }
            }
        });
    }

    private static List<Long> syncedEnvironments() {
        return DB.query(DBRoute.base, "SELECT FID FROM T_MC_SEC_RESOURCE WHERE FLASTUPDATETIME IS NOT NULL ORDER BY FID", rs -> {
            List<Long> ids = new ArrayList<>();
            while (rs.next()) {
                ids.add(rs.getLong(1));
            }
            return ids;
        });
    }
}
