/*
 * Writes upgrade log lines through UpgradeLoggerHelper and reads them back with getFormatLog by id
 * and lower-case step code. Building the first helper creates the t_mc_deploy_log table. Lines
 * come back formatted with a timestamp, the level and the id.
 */
package kd.bos.mc.log;

import com.alibaba.fastjson.JSONArray;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.upgrade.ProcessCode;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UpgradeLoggerHelperTest {

    @Test
    public void createsTheLogTableAndReadsBackEachStepsLines() {
        assertFalse(DB.exitsTable(DBRoute.base, "t_mc_deploy_log"));
        // The second argument, 42, is the id that lines are filed and read under; no lookup in
        // this test uses 7.
        UpgradeLoggerHelper dm = new UpgradeLoggerHelper(7L, 42L, ProcessCode.DM);
        assertTrue(DB.exitsTable(DBRoute.base, "t_mc_deploy_log"));
        dm.info("started");
        dm.warn("slow");
        new UpgradeLoggerHelper(7L, 42L, ProcessCode.RESTART).error("other step");
        dm.error("failed");

        JSONArray lines = UpgradeLoggerHelper.getFormatLog(42L, "dm");
        assertEquals(3, lines.size());
        // Timestamp to the second, level and id in brackets, then the message, each part separated
        // by " - ".
        String pattern = "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d - \\[%s\\] - \\[42\\] - %s";
        assertTrue(lines.getString(0), lines.getString(0).matches(String.format(pattern, "INFO", "started")));
        assertTrue(lines.getString(1), lines.getString(1).matches(String.format(pattern, "WARN", "slow")));
        assertTrue(lines.getString(2), lines.getString(2).matches(String.format(pattern, "ERROR", "failed")));
        // The RESTART helper's line is filed under restart and is missing from the dm lines.
        assertEquals(1, UpgradeLoggerHelper.getFormatLog(42L, "restart").size());
        assertTrue(UpgradeLoggerHelper.getFormatLog(43L, "dm").isEmpty());

        // A line is kept apart from the caller's transaction, even one rolled back.
        try (TXHandle caller = TX.requiresNew()) {
            // Written inside a transaction that is then rolled back, yet the line is read back
            // below.
            new UpgradeLoggerHelper(7L, 44L, ProcessCode.DEPLOY).info("kept");
            caller.markRollback();
        }
        assertEquals(1, UpgradeLoggerHelper.getFormatLog(44L, "deploy").size());
    }
}
