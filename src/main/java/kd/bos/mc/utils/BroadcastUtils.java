/*
 * Sends, records, deletes and lists broadcast messages for the data centers of a cluster through
 * the mservice API. messageBroadcast saves a broadcast_history record, then for each
 * comma-separated account id resolves a tenant alias and access token and calls the API.
 * deleteBroadcast by message id reads that record back, collects its data-center ids from
 * T_MC_BROADCAST_DC_H and calls the per-account delete. The timestamp msgCode links the saved
 * record to the remote message. The boolean results say whether every per-account call succeeded,
 * while exceptions reach the caller.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class BroadcastUtils {
    private BroadcastUtils(){}

    private static final Logger LOGGER = LoggerBuilder.getLogger(BroadcastUtils.class);


    /**
     * duringTime is in minutes: the end time is sendTimeMillis plus duringTime times 60000, so 30
     * gives 1,800,000 ms later; the long literal keeps the product from overflowing int.
     */
    public static boolean messageBroadcast(Long clusterId, String accountIds, String title, String message, int duringTime) throws IOException {
        boolean hasFailed = false;
        String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);

        long sendTimeMillis = new Date().getTime();
        String sendTime = DateUtils.getDate(sendTimeMillis, "yyyy-MM-dd HH:mm:ss");
        long endTimeMillis = sendTimeMillis + duringTime*60000L;
        String endTime = DateUtils.getDate(endTimeMillis, "yyyy-MM-dd HH:mm:ss");
        String msgCode = DateUtils.getDate( "yyyyMMddHHmmssSSS");

        // History is saved before any remote call, so the record exists even when sending fails.
        saveBroadcastMessage(msgCode, clusterId, accountIds, title, message, sendTimeMillis, endTimeMillis);

        // Each id must parse as a long, or NumberFormatException stops the loop after earlier
        // accounts were already sent; a false result does not stop it.
        for (String accountId: accountIds.split(",")) {
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            // The title is wrapped in a centered h1 element before sending; the stored history
            // keeps the plain title.
            boolean result = MserviceApiUtil.messageBroadcast(
                    mserviceUrl,
                    accessToken,
                    tenantAlias,
                    accountId,
                    "<h1 style=\"text-align: center;\">" + title + "</h1>",
                    message,
                    sendTime,
                    endTime,
                    msgCode);
            if (!result) {
                hasFailed = true;
            }
        }
        return !hasFailed;
    }

    /**
     * Adds one datacenters entry per comma-separated id, each holding that id in fbaseDataId, then
     * saves the record in one call.
     */
    private static void saveBroadcastMessage(String msgCode, Long clusterId, String accountIds, String title, String message, Long sendTime, Long endTime) {
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("broadcast_history");
        data.set("msgcode", msgCode);

        DynamicObjectCollection datacenters = data.getDynamicObjectCollection("datacenters");
        for (String accountId: accountIds.split(",")) {
            DynamicObject entryObj = new DynamicObject(datacenters.getDynamicObjectType());
            entryObj.set("fbaseDataId", accountId);
            datacenters.add(entryObj);
            data.set("datacenters", datacenters);
        }

        data.set("title", title);
        data.set("message", message);
        data.set("sendtime", new Date(sendTime));
        data.set("endtime", new Date(endTime));
        data.set("clusterid", clusterId);
        SaveServiceHelper.save(new DynamicObject[] {data});
    }

    /**
     * Returns false without calling the API when the record is missing or any of clusterid,
     * msgcode or the collected ids is empty.
     */
    public static boolean deleteBroadcast(Long msgId) throws IOException {
        DynamicObject history = QueryServiceHelper.queryOne( "broadcast_history", "clusterid,msgcode,datacenters", new QFilter[]{new QFilter("id", "=", msgId)});
        if(Objects.isNull(history)){
            return false;
        }
        String clusterId = history.getString("clusterid");
        String msgCode = history.getString("msgcode");
        // The record's datacenters value is placed in the IN list as the FID filter on the entry
        // table.
        String accountIds = queryDCIDsFromHistory(history.getString("datacenters"));
        if (StringUtils.isAnyEmpty(clusterId, msgCode, accountIds)) {
            return false;
        }
        return deleteBroadcast(Long.parseLong(clusterId), msgCode, accountIds);
    }

    private static String queryDCIDsFromHistory(String msgFid){
        StringBuilder sb = new StringBuilder();
        try(DataSet rows = DB.queryDataSet("query broadcast history dc", DBRoute.base, "Select FBASEDATAID FROM T_MC_BROADCAST_DC_H WHERE FID IN (" + msgFid + ")")) {
            while (rows.hasNext()) {
                sb.append(rows.next().get("FBASEDATAID")).append(',');
            }
        }
        // Drops the trailing comma, so ids 11 and 12 give "11,12", and no rows give an empty
        // string.
        return StringUtils.removeEnd(sb.toString(), ",");
    }

    /**
     * Tries every account even after a failure; true only when each delete call succeeded.
     */
    public static boolean deleteBroadcast(Long clusterId, String msgCode, String accountIds) throws IOException {
        boolean hasFailed = false;
        String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);
        for (String accountId: accountIds.split(",")) {
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            boolean deleteResult = MserviceApiUtil.messageDelete(
                    mserviceUrl,
                    accessToken,
                    tenantAlias,
                    accountId,
                    msgCode);
            if (!deleteResult) {
                hasFailed = true;
            }
        }
        return !hasFailed;
    }

    /**
     * Adds the cluster filter to the caller's own qFilters list. Without an order the default is
     * msgcode descending, newest first since msgcode is a timestamp; start and limit page the
     * result.
     */
    public static DynamicObjectCollection getHistoryBroadcastMessage(String envIds, List<QFilter> qFilters, String orderBy, int start, int limit) {
        if(!StringUtils.isEmpty(envIds)){
            qFilters.add(new QFilter("clusterid", "in", envIds.split(",")));
        }
        String order = StringUtils.isEmpty(orderBy) ? "msgcode desc " : orderBy;
        ORM orm = ORM.create();
        try(DataSet historyBroadcast = orm.queryDataSet("query broadcast history", "broadcast_history", getAllParams(), qFilters.toArray(new QFilter[0]), order, start, limit)) {
            return orm.toPlainDynamicObjectCollection(historyBroadcast);
        }
    }

    private static String getAllParams() {
        // Adds four constant string columns, v_delete, v_cluster, v_datacenters and v_message, to
        // every returned row next to the stored fields.
        String virtualColumns = String.format(" '1' as %s, '2' as %s, '3' as %s, '4' as %s", "v_delete", "v_cluster", "v_datacenters", "v_message");
        return new StringBuilder().append("msgcode,message,sendtime,endtime,id,clusterid,").append(virtualColumns).append(", ")
                .append("title").append(",").append("datacenters").toString();
    }
}
