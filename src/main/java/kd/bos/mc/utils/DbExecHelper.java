/*
 * Creates database instances and runs their SQL script files while reporting timestamped log lines
 * and a progress percentage, checks whether a database instance and its tables exist, and probes
 * an instance for a fixed set of stored procedures. Each public entry point looks up a data source
 * with DbConnectionService and wraps it in a SqlHelper that does the actual SQL work. dbExists
 * caches that helper per data source id in SQL_HELPERS, which getSqlHelper reads back, so
 * getSqlHelper returns null for an id until dbExists has reached it. The procedure check runs the
 * SQL_TEST statements against a temporary test table that it creates first and drops afterwards.
 */
package kd.bos.mc.utils;

import java.net.ConnectException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.MCFile;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.DbConnectionService;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;

public class DbExecHelper {

    public static final String STATUS_READY = "0";
    public static final String STATUS_SUCCESS = "1";
    public static final String STATUS_FAILED = "2";
    public static final String STATUS_RUNNING = "3";
    public static final String STATUS_LOGGING = "302";


    private static final String TABLE_TEST = "T_MC_TEST_PROCEDURE";
    /**
     * Maps a stored procedure name to a test call of that procedure against TABLE_TEST, written in
     * KSQL and translated to the target dialect before it runs.
     */
    private static final Map<String, String> SQL_TEST = new HashMap<>(4);
    /**
     * Filled only by dbExists; a later call for the same id replaces the earlier helper.
     */
    private static final Map<Long, SqlHelper> SQL_HELPERS = new HashMap<>(4);

    static {
        SQL_TEST.put("p_AlterColumn", String.format("EXEC p_AlterColumn '%s', 'FID', 'BIGINT', 'NOT NULL', '1111', '0';", TABLE_TEST));
        SQL_TEST.put("p_AlterPK", String.format("EXEC p_AlterPK 'PK_%s', '%s', 'FID', '1';", TABLE_TEST, TABLE_TEST));
        SQL_TEST.put("p_DropIdx", String.format("EXEC p_DropIdx 'IDX_%s', '%s';", TABLE_TEST, TABLE_TEST));
        SQL_TEST.put("p_ModifyObjectName", String.format("EXEC p_ModifyObjectName '%s', 'FID', 'FMCID', 'COLUMN','BIGINT';", TABLE_TEST));
    }

    private static final Logger LOGGER = LoggerBuilder.getLogger(DbExecHelper.class);

    public static SqlHelper getSqlHelper(long dbConnectionId) {
        return SQL_HELPERS.get(dbConnectionId);
    }

    /**
     * 批量创建数据库
     */
    public static void createDataBases(List<DataBase> dbs, DbExecLogHandler logHandler, DbExecProgressHandler progressHandler) throws Exception {

        // Each database adds an equal integer share, for example 3 databases give 33 each, so
        // progress goes 33, 66, 99, while 7 give 14 each and end at 98.
        int percentPerDb = dbs.isEmpty() ? 0 : 100 / dbs.size();
        int currentPercent = 0;

        for (DataBase db : dbs) {
            createDataBase(db, logHandler);
            currentPercent += percentPerDb;
            // A single database would reach 100, but the cap keeps reported progress at 99 or
            // lower.
            currentPercent = currentPercent > 99 ? 99 : currentPercent;
            if (Objects.nonNull(progressHandler)) {
                progressHandler.handle(currentPercent);
            }
        }

        // Logged even when the list is empty or every database was skipped.
        logHandler.handle(getProgressLog(ResManager.loadKDString("所有脚本文件执行完成。", "DbExecHelper_0", "bos-mc-core", new Object[0])));

    }

    private static void createDataBase(DataBase db, DbExecLogHandler handler) throws Exception {
        // Databases already marked as existing are skipped silently, with no log line.
        if (db.isExist()) {
            return;
        }

        String dbName = db.getDbName();
        String instance = db.getDbinstance();
        DynamicObject conn = DbConnectionService.getDbConnection(db.getDbId());
        if (Objects.isNull(conn)) {
            handler.handle(getProgressLog(String.format(ResManager.loadKDString("实例[%s]无法获取数据源，跳过执行。", "DbExecHelper_1", "bos-mc-core", new Object[0]), dbName)));
            return;
        }

        SqlHelper sqlHelper = new SqlHelper(conn);
        // The instance is created first so the script files below have a target to run in.
        if (!sqlHelper.dbExists(instance)) {
            handler.handle(getProgressLog(String.format(ResManager.loadKDString("实例[%s]不存在，准备新建实例...", "DbExecHelper_2", "bos-mc-core", new Object[0]), dbName)));
            sqlHelper.exeSql4CreateDb(instance);
            handler.handle(getProgressLog(String.format(ResManager.loadKDString("新建实例[%s]完成。", "DbExecHelper_3", "bos-mc-core", new Object[0]), dbName)));
        }

        List<String> sqlFiles = sqlHelper.getSqlFiles(db);
        int sqlSize = sqlFiles.size();
        handler.handle(getProgressLog(String.format(ResManager.loadKDString("实例[%1$s]，可执行脚本数[%2$s]", "DbExecHelper_4", "bos-mc-core", new Object[0]), dbName, sqlSize)));

        for (String path : sqlFiles) {
            handler.handle(getProgressLog(String.format(ResManager.loadKDString("执行文件：%s...", "DbExecHelper_5", "bos-mc-core", new Object[0]), FilenameUtils.getName(path))));
            sqlHelper.exeSqlFile(instance, path);
        }

        // The stored procedure script runs only for an instance that had no script files to
        // execute.
        if (!sqlFiles.isEmpty()) {
            return;
        }

        handler.handle(getProgressLog(String.format(ResManager.loadKDString("实例[%s]无可执行脚本，准备创建存储过程...", "DbExecHelper_6", "bos-mc-core", new Object[0]), dbName)));

        String procedureFile = sqlHelper.getProcedureFile();
        if (!new MCFile(procedureFile).getFile().exists()) {
            handler.handle(getProgressLog(String.format(ResManager.loadKDString("存储过程脚本文件[%s]缺失，跳过执行", "DbExecHelper_7", "bos-mc-core", new Object[0]), procedureFile)));
            return;
        }
        sqlHelper.exeSqlFile(instance, procedureFile);
    }

    private static String getProgressLog(String msg) {
        // A new formatter is built on each call, giving lines such as a millisecond timestamp, a
        // colon and the message.
        return String.format("%s: %s", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(System.currentTimeMillis()), msg);
    }

    /**
     * db exists ignored failed.
     */
    public static boolean dbExistsIgnoredFailed(long dbId, String instance) {
        // With no table keys, only the instance itself is checked.
        return dbExistsIgnoredFailed(dbId, instance, Collections.emptyList());
    }

    /**
     * db exists ignored failed.
     */
    public static boolean dbExistsIgnoredFailed(long dbId, String instance, List<String> dbKeys) {
        // Any failure, a failed connection included, is logged as a warning and reported as not
        // existing.
        try {
            return dbExists(dbId, instance, dbKeys);
        } catch (Exception e) {
            LOGGER.warn(e.getMessage());
        }
        return false;
    }

    /**
     * db exists.
     */
    public static boolean dbExists(long dbId, String instance, List<String> dbKeys) throws Exception {

        DynamicObject dbConnection = DbConnectionService.getDbConnection(dbId);
        if (Objects.isNull(dbConnection)) {
            return false;
        }

        SqlHelper sqlHelper = new SqlHelper(dbConnection);
        SQL_HELPERS.put(dbId, sqlHelper);

        // The connection's own configured instance serves as a probe that the server answers at
        // all; null or empty is normalized first.
        String ins4DbConnection = dbConnection.getString("instancename");
        if (StringUtils.isEmpty(ins4DbConnection)) {
            ins4DbConnection = StringUtils.getEmpty();
        }

        boolean exist = sqlHelper.dbExists(ins4DbConnection);
        if (!exist) {
            // DbStatusUpdater catches this exception type to stop probing other databases on the
            // same data source.
            throw new ConnectException(ResManager.loadKDString("数据库服务连接异常，后续同一数据源不重复执行", "DbExecHelper_8", "bos-mc-core", new Object[0]));
        }

        exist = sqlHelper.dbExists(instance);
        if (exist) {
            // Every key is checked and logged even after one table is found missing, and the
            // result is false if any key lacks its table.
            for (String dbKey : dbKeys) {
                boolean tbExists = sqlHelper.tbExists(instance, dbKey);
                LOGGER.info(ResManager.loadKDString("[{}]库对应表校验结果：{}", "DbExecHelper_9", "bos-mc-core", new Object[0]), dbKey, tbExists);
                if (!tbExists) {
                    exist = false;
                }
            }
        }

        return exist;
    }

    /**
     * check procedures.
     */
    public static List<String> checkProcedures(long dcId) {

        DataCenter dc = DataCenterService.getDataCenterById(dcId);
        if (Objects.isNull(dc)) {
            // An unknown data center yields an empty result rather than null.
            return new ArrayList<>();
        }

        List<DataBase> dbs = dc.getDataBaseList();

        List<String> rs = new ArrayList<>(dbs.size());

        // Databases that share a data source reuse one helper; an id with no connection is not
        // cached, so its lookup repeats for each such database.
        Map<Long, SqlHelper> helperMap = new HashMap<>();
        for (DataBase db : dbs) {

            long dbId = db.getDbId();

            SqlHelper helper = helperMap.get(dbId);
            if (Objects.isNull(helper)) {
                DynamicObject conn = DbConnectionService.getDbConnection(dbId);
                if (Objects.isNull(conn)) {
                    continue;
                }
                helper = new SqlHelper(conn);
                helperMap.put(dbId, helper);
            }


            // Database types that do not support the check add nothing to the result.
            if (!helper.getMcdbType().isSupportedCheckProcedures()) {
                continue;
            }

            String instance = db.getDbinstance();
            try {
                String err = checkProcedures(helper, instance);
                if (StringUtils.isEmpty(err)) {
                    continue;
                }
                rs.add(err);
            } catch (Exception e) {
                LOGGER.error(String.format(ResManager.loadKDString("实例[%1$s]检查存储过程失败：%2$s", "DbExecHelper_10", "bos-mc-core", new Object[0]), instance, e.getMessage()));
            }

        }

        return rs;
    }

    /**
     * check procedures.
     */
    public static String checkProcedures(SqlHelper helper, String instance) throws Exception {
        List<String> missList = new ArrayList<>(SQL_TEST.size());
        int ksType = helper.getMcdbType().getKsType();
        try {
            // The test table is created only if absent, so the test calls below have a table to
            // act on.
            helper.exeSql(instance, st -> {
                //create test table.
                String kSqlCreateTable = String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') CREATE TABLE %s (FID BIGINT NOT NULL);", TABLE_TEST, TABLE_TEST);
                st.execute(TransUtil.translate(kSqlCreateTable, ksType, new FormatOptions()));
                for (Map.Entry<String, String> entry : SQL_TEST.entrySet()) {
                    String sql = TransUtil.translate(entry.getValue(), ksType, new FormatOptions());
                    if (!checkProcedure(st, sql, entry.getKey())) {
                        missList.add(entry.getKey());
                    }
                }
            });
        } catch (Throwable e) {
            LOGGER.error("check procedure error.", e);
        } finally {
            // The drop runs in finally so the test table is removed even when the check failed; a
            // failed drop is only logged.
            try {
                helper.exeSql(instance, st -> {
                    String ksql = String.format("IF EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') DROP TABLE %s;", TABLE_TEST, TABLE_TEST);
                    st.execute(TransUtil.translate(ksql, ksType, new FormatOptions()));
                });
            } catch (Throwable e) {
                LOGGER.error("drop table error.", e);
            }
        }

        // An empty result means no procedure was found missing, which is how the caller decides to
        // skip the instance.
        String rs = StringUtils.getEmpty();
        if (!missList.isEmpty()) {
            rs = String.format(ResManager.loadKDString("实例[%1$s]缺少存储过程[%2$s]", "DbExecHelper_11", "bos-mc-core", new Object[0]), instance, String.join("，", missList));
        }
        return rs;
    }

    /**
     * check procedure.
     * A procedure counts as missing only when the error message names it.
     */
    private static boolean checkProcedure(Statement st, String sql, String procedureName) {
        try {
            st.execute(sql);
        } catch (Exception e) {
            LOGGER.warn(String.format(ResManager.loadKDString("执行存储过程结果：%s", "DbExecHelper_12", "bos-mc-core", new Object[0]), e.getMessage()));
            LOGGER.warn(sql);
            // The match ignores case; any other error, such as a rejected argument, is logged but
            // the procedure still counts as present.
            if (e.getMessage().toLowerCase().contains(procedureName.toLowerCase())) {
                return false;
            }
        }
        return true;
    }

    public interface DbExecSqlHandler {
        /**
         * Receives the Statement opened for the target instance, as the lambdas in checkProcedures
         * use it.
         */
        void handle(Statement statement) throws Exception;
    }

    public interface DbExecProgressHandler {
        /**
         * Called with the capped percentage from createDataBases, from 0 to 99.
         */
        void handle(int percent);
    }


    public interface DbExecLogHandler {
        /**
         * Receives lines already prefixed with a timestamp by getProgressLog.
         */
        void handle(String message);
    }

}
