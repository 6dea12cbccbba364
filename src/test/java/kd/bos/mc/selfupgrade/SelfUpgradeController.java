/*
 * Serves fixed upgrade data through static methods. startUpgrade rejects arguments without a
 * "version" key and otherwise returns 100 plus the argument count. The log getters echo their ids
 * back inside small JSON objects or arrays. Record listing pages over a three-entry array, and the
 * running log is whatever a caller stored in the public running field.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Map;

/** Test-only upgrader that the core controller finds by name; it has no getPatchDescription. */
public class SelfUpgradeController {
    public static JSONObject running;
    static final JSONArray RECORDS = JSONArray.parseArray("[{\"id\":1},{\"id\":2},{\"id\":3}]");

    private static long startUpgrade(Map<String, Object> args) {
        if (!args.containsKey("version")) {
            throw new IllegalArgumentException("version missing");
        }
        // With only "version" in the map the result is 101, so callers can tell how many arguments
        // arrived.
        return 100L + args.size();
    }

    static JSONObject getStatusLog(long updateId) {
        return new JSONObject().fluentPut("update", updateId);
    }

    static JSONObject getRunningLog() {
        return running;
    }

    static JSONArray getSegmentLog(long updateId, String processCode) {
        return JSONArray.parseArray("[\"" + updateId + "/" + processCode + "\"]");
    }

    static JSONArray listDMLog(long updateId) {
        return JSONArray.parseArray("[" + updateId + "]");
    }

    static JSONArray listUpgradeRecord(int start, int limit) {
        // The end index is clamped to the record count: start 2, limit 5 gives subList(2, 3), one
        // record. A start above 3 makes subList throw.
        return new JSONArray(RECORDS.subList(start, Math.min(start + limit, RECORDS.size())));
    }

    static int getUpgradeRecordCount() {
        return RECORDS.size();
    }

    static JSONObject getDMContentLog(long updateId, long taskId) {
        return new JSONObject().fluentPut("update", updateId).fluentPut("task", taskId);
    }

    static JSONObject getDMLog(long taskId) {
        return new JSONObject().fluentPut("task", taskId);
    }
}
