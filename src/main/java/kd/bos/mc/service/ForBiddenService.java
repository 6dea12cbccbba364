/*
 * Keeps service-forbidden records in sync between ZooKeeper and the mc_service_forbidden table.
 * Each tenant and data center pair has one ZooKeeper node that holds a JSON array of
 * ServiceForbiddenInfo; its name is the tenant number, then the data center id, then
 * FORBIDDEN_SUFFIX. Writes to ZooKeeper first read that node, or treat a missing node as an empty
 * array. They then drop entries whose ids match the incoming records, append the new versions
 * where needed, check the size and write the whole array back. Database methods delete rows by
 * tenant or by id and save rows built from parsed ZooKeeper content. A separate path asks the
 * mservice HTTP API for a form's function list, using an access token.
 */
package kd.bos.mc.service;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.common.utils.StringUtil;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.FormFunctionInfo;
import kd.bos.mc.mode.ServiceForbiddenInfo;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.HttpsHelper;
import kd.bos.mc.utils.MserviceApiUtil;
import kd.bos.mc.utils.zookeeper.DefaultZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;

/**
 * Stateless helper: every member is static, and each call builds its own DefaultZookeeperSender
 * from a cluster id, so no connection is shared between calls.
 */
public class ForBiddenService {
    //zk数据固定后缀
    public static final String FORBIDDEN_SUFFIX = ".forbiddenprop";
    /**
     * 获取mservice 动态表单列表接口
     */
    private static final String SERVICE_FORBIDDEN_GET_FORM_FUNCTIONS = "api/mc/metadata/getFormFunctions.do?";
    /*NODE内容大小不能大于1M*/
    private static final int ZK_NODE_SIZE = 1048576;
    /*log*/
    private static final Logger LOGGER = LoggerBuilder.getLogger(ForBiddenService.class);

    /**
     * Deletes all of the tenant's rows before reloading them from every data center node, so the
     * table ends up mirroring ZooKeeper. The two steps run as separate calls here, not inside one
     * transaction created by this method.
     */
    public static void syncZk2Db(Tenant tenant) throws Exception {
        //删除原有数据
        delTenantForBiddenInfoFromDb(tenant.getId());
        //保存数据
        saveForBiddenInfo2Db(getServiceForbiddenInfo(tenant));
    }

    /**
     * 获取租户属性
     *
     * @param tenant
     * @return
     */
    public static List<ServiceForbiddenInfo> getServiceForbiddenInfo(Tenant tenant, Long dataCenterId) throws Exception {
        List<ServiceForbiddenInfo> serviceForbiddenInfos = new ArrayList<>();
        // The cluster object stores its id as a string, so it is parsed to long. A non-numeric
        // value throws NumberFormatException.
        long clusterId = Long.parseLong(tenant.getCluster().getString("id"));
        DefaultZookeeperSender sender = new DefaultZookeeperSender(clusterId);
        // Worked example: tenant bill number "t1" and data center 123 give the node name
        // "t1123.forbiddenprop". No separator is inserted between the parts.
        String zkNodePath = tenant.getBillNo() + dataCenterId + FORBIDDEN_SUFFIX;
        // Existence is checked on the full path, the common prefix plus the node name. Reading,
        // however, takes only the node name, because getCommonPropData is given the short form.
        boolean exists = sender.checkExists(sender.getCommonPropPath() + zkNodePath);
        if (!exists) {
            // A missing node is not an error; the caller gets an empty list.
            return serviceForbiddenInfos;
        }
        String content = sender.getCommonPropData(zkNodePath);
        return ServiceForbiddenInfo.transform(content, tenant, dataCenterId);
    }

    /**
     * 获取租户属性
     *
     * @param tenant
     * @return
     */
    public static List<ServiceForbiddenInfo> getServiceForbiddenInfo(Tenant tenant) throws Exception {
        List<ServiceForbiddenInfo> serviceForbiddenInfos = new ArrayList<>();
        long tenantId = tenant.getId();
        long clusterId = Long.parseLong(tenant.getCluster().getString("id"));
        DefaultZookeeperSender sender = new DefaultZookeeperSender(clusterId);
        // Walks every data center linked to the tenant and skips those without a node, so the
        // result concatenates the entries of all existing nodes.
        for (DataCenter dataCenter : DataCenterService.getDataCenterListByTenantID(tenantId)) {
            String zkNodePath = tenant.getBillNo() + dataCenter.getCenterId() + FORBIDDEN_SUFFIX;
            boolean exists = sender.checkExists(sender.getCommonPropPath() + zkNodePath);
            if (!exists) {
                continue;
            }
            String content = sender.getCommonPropData(zkNodePath);
            serviceForbiddenInfos.addAll(ServiceForbiddenInfo.transform(content, tenant, dataCenter.getCenterId()));
        }
        return serviceForbiddenInfos;
    }

    /**
     * 根据ID删除db中数据
     *
     * @param ids
     */
    public static void delTenantForBiddenInfoFromDb(List<Long> ids) {
        // Each id becomes its own one-element parameter array, so executeBatch runs the DELETE
        // once per id. An empty list runs it zero times.
        List<Object[]> paramList = new ArrayList<>(ids.size());
        for (Long id : ids) {
            paramList.add(new Object[]{id});
        }
        DB.executeBatch(DBRoute.basedata, "DELETE FROM T_MC_SERVICE_FORBIDDEN WHERE FID = ?", paramList);
    }

    /**
     * 删除当前租户下所有降级数据
     *
     * @param tenantId
     */
    public static void delTenantForBiddenInfoFromDb(long tenantId) {
        // Removes rows for every data center of the tenant, not just one.
        String sql = "DELETE FROM T_MC_SERVICE_FORBIDDEN WHERE FTENANTID = ?";
        Object[] params = {tenantId};
        DB.execute(DBRoute.basedata, sql, params);
    }

    /**
     * 删除ZK数据
     *
     * @param map
     * @throws Exception
     */
    public static void delTenantForBiddenInfoByIdFromZk(Map<Long, List<DynamicObject>> map) throws Exception {
        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
            // The first record of each group supplies the cluster and tenant, so every record in a
            // group must share them and no group may be empty. The map key is used as the data
            // center id.
            DynamicObject dynamicObject = entry.getValue().get(0);
            long clusterId = dynamicObject.getDynamicObject("cluster").getLong("id");
            String tenantNumber = dynamicObject.getDynamicObject("tenant").getString("billno");
            long dataCenterId = entry.getKey();

            DefaultZookeeperSender sender = new DefaultZookeeperSender(clusterId);
            String zkNodePath = tenantNumber + dataCenterId + FORBIDDEN_SUFFIX;
            boolean exists = sender.checkExists(sender.getCommonPropPath() + zkNodePath);
            // Treating a missing node as "[]" lets delHandler start from an empty list and still
            // write a node afterwards.
            String content = exists ? sender.getCommonPropData(zkNodePath) : "[]";

            List<ServiceForbiddenInfo> serviceForbiddenInfos = delHandler(content, entry.getValue());
            // Writes the remaining entries back, even when the result is an empty array, so the
            // node always exists after this call. No size check is done here.
            sender.setCommonPropData(zkNodePath, JSON.toJSONString(serviceForbiddenInfos));
        }
    }


    /**
     * 保存数据到DB
     *
     * @param serviceForbiddenInfos
     */
    public static void saveForBiddenInfo2Db(List<ServiceForbiddenInfo> serviceForbiddenInfos) {
        // Null or empty input returns before any transaction is opened.
        if (CollectionUtils.isEmpty(serviceForbiddenInfos)) {
            return;
        }

        // Runs the save in a new transaction that does not join the caller's. On failure it is
        // marked for rollback, and the error is rethrown as KDException code 609.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(serviceForbiddenInfos.stream().map(o -> {
                    DynamicObject forBiddenInfo = BusinessDataServiceHelper.newDynamicObject("mc_service_forbidden");
                    forBiddenInfo.set("id", o.getId());
                    forBiddenInfo.set("cluster", o.getClusterId());
                    forBiddenInfo.set("tenant", o.getTenantId());
                    forBiddenInfo.set("datacenter", o.getDataCenterId());
                    forBiddenInfo.set("appname", o.getAppName());
                    forBiddenInfo.set("formname", o.getFormName());
                    forBiddenInfo.set("formid", o.getFormId());
                    forBiddenInfo.set("entrymethod", o.getEntryMethod());
                    forBiddenInfo.set("type", o.getType());
                    forBiddenInfo.set("funname", o.getFunctionName());
                    forBiddenInfo.set("funkeyparams", o.getKey());
                    forBiddenInfo.set("funmethodnameparams", o.getMethodName());
                    // Arguments are stored as one comma-joined string, for example ["a","b"]
                    // becomes "a,b".
                    forBiddenInfo.set("funargsparams", o.getArgs().stream().collect(Collectors.joining(",")));
                    forBiddenInfo.set("starttime", o.getStartDate());
                    forBiddenInfo.set("endtime", o.getEndDate());
                    forBiddenInfo.set("enable", o.getEnable());
                    forBiddenInfo.set("notes", o.getNotes());
                    return forBiddenInfo;
                }).toArray(DynamicObject[]::new));
            } catch (Exception e) {
                LOGGER.error(ResManager.loadKDString("同步ZK数据到DB", "ForBiddenService_0", "bos-mc-core", new Object[0]), e);
                tx.markRollback();
                ErrorCode errorCode = new ErrorCode(String.valueOf(609), ResManager.loadKDString("同步ZK数据到DB，请检查。", "ForBiddenService_1", "bos-mc-core", new Object[0]));
                throw new KDException(errorCode);
            }
        }
    }

    /**
     * 保存数据到ZK
     *
     * @param dataEntities
     */
    public static void saveForBiddenInfo2Zk(List<DynamicObject> dataEntities) throws Exception {
        // Groups the records by data center id because each data center has its own node. One node
        // is rewritten per group.
        Map<Long, List<DynamicObject>> map = dataEntities.stream().collect(Collectors.groupingBy(p -> p.getDynamicObject("datacenter").getLong("id")));

        for (Map.Entry<Long, List<DynamicObject>> entry : map.entrySet()) {
            DynamicObject dynamicObject = entry.getValue().get(0);
            long clusterId = dynamicObject.getDynamicObject("cluster").getLong("id");
            String tenantNumber = dynamicObject.getDynamicObject("tenant").getString("billno");
            long dataCenterId = entry.getKey();

            DefaultZookeeperSender sender = new DefaultZookeeperSender(clusterId);
            String zkNodePath = tenantNumber + dataCenterId + FORBIDDEN_SUFFIX;
            boolean exists = sender.checkExists(sender.getCommonPropPath() + zkNodePath);
            String content = exists ? sender.getCommonPropData(zkNodePath) : "[]";

            // saveHandler removes old copies by id and then appends the incoming records. A record
            // edited again therefore replaces its earlier version rather than being duplicated.
            List<ServiceForbiddenInfo> serviceForbiddenInfos = saveHandler(content, entry.getValue());
            String json = JSON.toJSONString(serviceForbiddenInfos);
            // The serialized array must pass StringUtil.checkStrSize against the 1 MB limit before
            // being written. A rejected node is reported with its full path, and the node is left
            // unchanged.
            if (!StringUtil.checkStrSize(json, ZK_NODE_SIZE)) {
                throw new RuntimeException(String.format(ResManager.loadKDString("zk节点(%s)内容大小超过1M，请检查", "ForBiddenService_2", "bos-mc-core", new Object[0]), sender.getCommonPropPath() + zkNodePath));
            }
            sender.setCommonPropData(zkNodePath, json);
        }
    }

    /**
     * 保存数据到ZK
     *
     * @param serviceForbiddenInfos
     */
    public static void saveForBiddenInfo2Zk(List<ServiceForbiddenInfo> serviceForbiddenInfos, long clusterId, String tenantNumber, long dataCenterId) throws Exception {

        // Replaces the node content with exactly this list; nothing already in the node is merged
        // in.
        String json = JSON.toJSONString(serviceForbiddenInfos);

        DefaultZookeeperSender sender = new DefaultZookeeperSender(clusterId);
        String zkNodePath = tenantNumber + dataCenterId + FORBIDDEN_SUFFIX;
        if (!StringUtil.checkStrSize(json, ZK_NODE_SIZE)) {
            throw new RuntimeException(String.format(ResManager.loadKDString("zk节点(%s)内容大小超过1M，请检查", "ForBiddenService_2", "bos-mc-core", new Object[0]), sender.getCommonPropPath() + zkNodePath));
        }
        sender.setCommonPropData(zkNodePath, json);

    }

    /**
     * 根据ID批量编辑数据
     *
     * @param ids
     * @param enable
     */
    public static void editStateById(List<Object> ids, boolean enable) {
        // Records are loaded through the cache by id. Ids that load nothing simply do not appear
        // in the map.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "mc_service_forbidden");
        // If any selected record already has the requested state, the whole batch is rejected
        // before anything is saved. Example: enabling three records when one is already enabled
        // throws "不允许重复启用".
        Optional<DynamicObject> optional = map.values().stream().filter(p -> p.getBoolean("enable") == enable).findAny();
        if (optional.isPresent()) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString("不允许重复%s，请检查。", "ForBiddenService_3", "bos-mc-core", new Object[0]), enable ? ResManager.loadKDString("启用", "ForBiddenService_4", "bos-mc-core", new Object[0]) : ResManager.loadKDString("禁用", "ForBiddenService_5", "bos-mc-core", new Object[0])));
            throw new KDException(errorCode);
        }

        // peek sets the new flag on each loaded object. The same objects are then saved to the
        // database and pushed to ZooKeeper.
        List<DynamicObject> list = map.values().stream().peek(p -> p.set("enable", enable)).collect(Collectors.toList());
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        // The database save above comes first. A ZooKeeper failure after it is logged and rethrown
        // as KDException code 609.
        try {
            saveForBiddenInfo2Zk(list);
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("编辑服务降级状态异常", "ForBiddenService_6", "bos-mc-core", new Object[0]), e);
            ErrorCode errorCode = new ErrorCode(String.valueOf(609), ResManager.loadKDString("编辑服务降级状态异常，请检查", "ForBiddenService_7", "bos-mc-core", new Object[0]));
            throw new KDException(errorCode);
        }
    }

    /**
     * 查询数据是否存在
     *
     * @param serviceForbiddenInfo
     * @return
     */
    public static boolean checkExists(ServiceForbiddenInfo serviceForbiddenInfo) {
        // A match needs the same data center, form id, type, key, method name and args. Every one
        // of those fields takes part in the duplicate check.
        return QueryServiceHelper.exists("mc_service_forbidden", new QFilter[]{
                new QFilter("datacenter.id", "=", serviceForbiddenInfo.getDataCenterId())
                        .and(new QFilter("formid", "=", serviceForbiddenInfo.getFormId()))
                        .and(new QFilter("type", "=", serviceForbiddenInfo.getType()))
                        .and(new QFilter("funkeyparams", "=", serviceForbiddenInfo.getKey()))
                        .and(new QFilter("funmethodnameparams", "=", serviceForbiddenInfo.getMethodName()))
                        .and(new QFilter("funargsparams", "=", String.join(",", serviceForbiddenInfo.getArgs())))});
    }

    public static FormFunctionInfo getFormFunctions(String formId, Long clusterId, String tenantNumber, Long datacenterId) {
        String mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);
        // The token is requested for this tenant and data center. The data center id is passed as
        // a decimal string.
        String accessToken = MserviceApiUtil.getAccessToken(mserviceUrl, tenantNumber, Long.toString(datacenterId), false);
        // An empty token stops the call before any HTTP request is made.
        if (StringUtils.isEmpty(accessToken)) {
            ErrorCode errorCode = new ErrorCode(String.valueOf(609), ResManager.loadKDString("获取accesstoken异常，请检查。", "ForBiddenService_8", "bos-mc-core", new Object[0]));
            throw new KDException(errorCode);
        }
        return getFormFunctions(formId, mserviceUrl, accessToken, tenantNumber);
    }

    private static FormFunctionInfo getFormFunctions(String formId, String mserviceUrl, String accessToken, String tenantNumber) {
        String params = "formId=" + formId;
        // The form id is appended to the query string as it is, with no encoding. The endpoint
        // constant already ends with "?".
        String api = mserviceUrl + SERVICE_FORBIDDEN_GET_FORM_FUNCTIONS + params;
        Map<String, String> headers = new HashMap<>();
        // The same token is sent under both header spellings, together with the tenant number as
        // tenantAlias.
        headers.put("accessToken", accessToken);
        headers.put("access_token", accessToken);
        headers.put("tenantAlias", tenantNumber);

        String json = "";
        try {
            LOGGER.info(String.format("urlSb = %s", api));
            json = HttpsHelper.get(api, headers);
            // Line breaks are stripped so the response is logged on one line.
            LOGGER.info(String.format("urlResponse = %s", json.replaceAll("[\r\n]", kd.bos.util.StringUtils.getEmpty())));
            if (StringUtils.isEmpty(json)) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(609), ResManager.loadKDString("获取表单功能列表返回数据为空，请检查。", "ForBiddenService_9", "bos-mc-core", new Object[0]));
                throw new KDException(errorCode);
            }
            // fastjson returns null when the body cannot yield an object, and that case is
            // reported with the raw body in the message.
            FormFunctionInfo result = JSON.parseObject(json, FormFunctionInfo.class);
            if (Objects.isNull(result)) {
                ErrorCode errorCode = new ErrorCode(String.valueOf(609), String.format(ResManager.loadKDString("获取表单功能列表，返回数据转换JSON格式异常：%s，请检查。", "ForBiddenService_10", "bos-mc-core", new Object[0]), json));
                throw new KDException(errorCode);
            }
            return result;
        } catch (Exception e) {
            // KDExceptions raised above keep their specific messages. Other failures are wrapped
            // with code 609 and the failure as cause, and the message is whatever response text
            // was received, the failure's own message if none.
            if (e instanceof KDException){
                throw (KDException) e;
            }
            ErrorCode errorCode = new ErrorCode(String.valueOf(609), StringUtils.isEmpty(json) ? e.getMessage() : json);
            throw new KDException(e, errorCode);
        }
    }

    /**
     * 同一个租户下多条数据添加处理
     *
     * @param dynamicObjects
     * @return
     */
    private static List<ServiceForbiddenInfo> saveHandler(String content, List<DynamicObject> dynamicObjects) {
        // Removal comes first, so existing entries with the same ids are replaced rather than
        // duplicated. The incoming records are then appended in their list order.
        List<ServiceForbiddenInfo> serviceForbiddenInfos = delHandler(content, dynamicObjects);
        for (DynamicObject o : dynamicObjects) {
            serviceForbiddenInfos.add(ServiceForbiddenInfo.transform(o));
        }
        return serviceForbiddenInfos;
    }

    /**
     * 同一个租户下多条数据删除处理
     *
     * @param dynamicObjects
     * @return
     */
    private static List<ServiceForbiddenInfo> delHandler(String content, List<DynamicObject> dynamicObjects) {
        // An empty or null content gives a fresh mutable list; otherwise the JSON array is parsed.
        List<ServiceForbiddenInfo> serviceForbiddenInfos = StringUtils.isEmpty(content) ? new ArrayList<>() : JSON.parseArray(content, ServiceForbiddenInfo.class);
        for (DynamicObject o : dynamicObjects) {
            // Each incoming record removes every parsed entry with the same id. Entries with other
            // ids stay in their original order.
            serviceForbiddenInfos.removeIf(p -> p.getId() == o.getLong("id"));
        }
        return serviceForbiddenInfos;
    }
}
