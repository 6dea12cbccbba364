/*
 * Records upgrade-step messages twice, once to the SLF4J console log and once as rows in
 * t_mc_deploy_log. Each row is tagged with environment id, update id and process code. Loading the
 * class runs initLogTable, which creates the table and its index if the table is absent. info,
 * warn and error each write one row with type '0', '1' or '2' through writeLog. The static
 * getFormatLog reads rows back, and the private Level enum maps those codes to labels.
 */
package kd.bos.mc.log;

import com.alibaba.fastjson.JSONArray;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.upgrade.UpgradeLogger;
import kd.bos.mc.upgrade.ProcessCode;
import kd.bos.mc.utils.DateUtils;

import org.slf4j.Logger;

/**
 * 升级日志 (同时记入日志表和控制台日志)
 *
 */
public class UpgradeLoggerHelper implements UpgradeLogger {

    protected static final Logger logger = LoggerBuilder.getLogger(UpgradeLoggerHelper.class);

    protected static final String LOG_TABLE_NAME = "t_mc_deploy_log";
    /**
     * The insert leaves out FDATETIME, FARGS1 and FARGS2. The database therefore fills the
     * timestamp from the GETDATE() default and the two argument columns with a blank.
     */
    protected static final String LOG_FMT = "insert into t_mc_deploy_log(FID, FENVID, FUPDATEID, FPROCESSCODE, FTYPE, FCONTENT) values (?, ?, ?, ?, ?, ?);";
    protected static final String FMT_LOG_OUT = "%s - [%s] - [%s] - %s";

    /**
     * Shared across all instances and read by the synchronized initLogTable. It is set once the
     * table is found or has been created.
     */
    protected static volatile boolean EXIST_TABLE = false;

    static {
        // The table check runs exactly once per class load, before any logger instance can write.
        initLogTable();
    }

    protected final long envId;
    protected final long updateId;
    protected final ProcessCode processCode;

    public UpgradeLoggerHelper(long envId, long updateId, ProcessCode processCode) {
        this.envId = envId;
        this.updateId = updateId;
        this.processCode = processCode;
    }

    @Override
    public long getUpdateId() {
        return this.updateId;
    }

    public ProcessCode getProcessCode() {
        return this.processCode;
    }

    public static DataSet getLog(long updateId, String processCode) {
        String sql = "SELECT FID, FCONTENT, FDATETIME, FTYPE FROM T_MC_DEPLOY_LOG WHERE FUPDATEID = ? AND FPROCESSCODE = ? ;";
        return DB.queryDataSet("getLog", DBRoute.log, sql, new Object[]{updateId, processCode});
    }

    public static JSONArray getFormatLog(long updateId, String processCode) {
        JSONArray res = new JSONArray();
        // Rows are sorted by FID, so entries come back in id order. For example, a type '1' row
        // for update 42 with text "done" becomes "<time> - [WARN] - [42] - done". The
        // try-with-resources closes the DataSet even if formatting throws.
        try (DataSet ds = getLog(updateId, processCode).orderBy(new String[]{"FID"})) {
            while (ds.hasNext()) {
                Row r = ds.next();
                res.add(String.format(FMT_LOG_OUT, DateUtils.formatDate(r.getDate("fdatetime"), "yyyy-MM-dd HH:mm:ss"), Level.getLevelDesc(r.getString("FTYPE")), updateId, r.getString("fcontent")));
            }
        }
        return res;
    }
    @Override
    public void info(String msg) {
        logger.info("envId - {} updateId - {} processCode - {} msg - {}", new Object[]{this.envId, this.updateId, this.processCode.getProcessCode(), msg});
        // The character passed here is the FTYPE code that Level.getLevelDesc later turns back
        // into INFO, WARN or ERROR.
        this.writeLog('0', msg);
    }

    @Override
    public void warn(String msg) {
        logger.warn("envId - {} updateId - {} processCode - {} msg - {}", new Object[]{this.envId, this.updateId, this.processCode.getProcessCode(), msg});
        this.writeLog('1', msg);
    }

    @Override
    public void error(String msg) {
        logger.error("envId - {} updateId - {} processCode - {} msg - {}", new Object[]{this.envId, this.updateId, this.processCode.getProcessCode(), msg});
        this.writeLog('2', msg);
    }

    /**
     * The insert runs under TX.requiresNew, so the log row is handled apart from the caller's
     * transaction. A failed insert marks only that handle for rollback and is logged, not thrown.
     * Writing a log line therefore never aborts the upgrade step that called it.
     */
    protected void writeLog(Character type, String content) {
        TXHandle handle = TX.requiresNew();
        Throwable e = null;

        try {
            try {
                DB.execute(DBRoute.base, LOG_FMT, new Object[]{DB.genLongId(LOG_TABLE_NAME), this.envId, this.updateId, this.processCode.getProcessCode(), type, content});
            } catch (Exception e1) {
                handle.markRollback();
                logger.error("write mc deploy log error.", e1);
            }
        } catch (Throwable e1) {
            e = e1;
            throw e1;
        } finally {
            if (handle != null) {
                if (e != null) {
                    try {
                        handle.close();
                    } catch (Throwable e2) {
                        e.addSuppressed(e2);
                    }
                } else {
                    handle.close();
                }
            }

        }

    }

    /**
     * If table creation fails, the handle is marked for rollback and the error is rethrown.
     * Because this runs in the static initializer, that failure stops the class from initializing.
     */
    private static synchronized void initLogTable() {
        if (EXIST_TABLE) {
            return;
        }

        if (!DB.exitsTable(DBRoute.base, LOG_TABLE_NAME)) {
            TXHandle handle = TX.notSupported();
            Throwable e = null;
            try {
                try {
                    createTable();
                    createIndex();
                } catch (Exception e1) {
                    handle.markRollback();
                    logger.error("create table {} error", LOG_TABLE_NAME, e1);
                    throw e1;
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (handle != null) {
                    if (e != null) {
                        try {
                            handle.close();
                        } catch (Throwable e2) {
                            e.addSuppressed(e2);
                        }
                    } else {
                        handle.close();
                    }
                }
            }
        }else {
            EXIST_TABLE = true;
        }
    }

    private static void createTable() {
        // FID comes from DB.genLongId in writeLog, and FTYPE holds the single-character level
        // code.
        String createTableSql = "create table t_mc_deploy_log( FID BIGINT NOT NULL primary key,  FENVID BIGINT NOT NULL, FUPDATEID BIGINT NOT NULL, FPROCESSCODE VARCHAR (50) DEFAULT ' ', FTYPE CHAR(1) NOT NULL,  FCONTENT NCLOB, FARGS1 VARCHAR (255) DEFAULT ' ', FARGS2 VARCHAR (255) DEFAULT ' ', FDATETIME DATETIME DEFAULT GETDATE() NOT NULL) ;";
        DB.execute(DBRoute.log, createTableSql, null);
        EXIST_TABLE = DB.exitsTable(DBRoute.base, LOG_TABLE_NAME);
        logger.info("create table result: {} ", EXIST_TABLE);
    }

    private static void createIndex() {
        // The IF NOT EXISTS guard on the index name lets this statement run again without failing
        // when the index is already there.
        String sql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_MC_LOG_DEPLOY') CREATE INDEX IDX_MC_LOG_DEPLOY ON t_mc_deploy_log ( FUPDATEID ,FPROCESSCODE ,FTYPE);";
        boolean res = DB.execute(DBRoute.log, sql, null);
        logger.info("create index result: {}", res);
    }

    private  enum Level {
        INFO("0", "INFO"),
        WARN("1", "WARN"),
        ERROR("2", "ERROR");

        private String level;
        private String desc;

        Level(String level, String desc) {
            this.level = level;
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        public String getLevel() {
            return level;
        }

        /**
         * A code outside 0 to 2 returns null, which String.format in getFormatLog prints as
         * "[null]".
         */
        public static String getLevelDesc(String level) {
            for (Level value : Level.values()) {
                if (value.level.equals(level)) {
                    return value.desc;
                }
            }
            return null;
        }
    }
}
