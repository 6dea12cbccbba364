/*
 * Utility methods for calling a platform service over HTTP. Each call builds a URL by appending a
 * fixed API path to a service base URL. It passes a tenant alias and an access token as request
 * headers. Tokens come from getAccessToken, which posts the account id and tenant alias to an
 * upgrade login endpoint and turns every failure into a KDException with a numeric error code. The
 * checkCosmicIsAlive overloads fetch a token for each data center as a liveness probe. The
 * message, OLAP and upgrade helpers reuse either a token passed in or one fetched per account.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.core.api.InvocationFactory;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.mc.service.DataCenterService;
import kd.bos.mc.service.EnvironmentService;
import kd.bos.mc.upgrade.BGUtils;
import kd.bos.mc.upgrade.UpdateException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;

public class MserviceApiUtil {

    /**
     * The API paths are appended directly to the service URL with no separator, so callers must
     * pass a base URL that already ends in a slash.
     */
    private static final String UPGRADE_LOGIN_API = "api/upgradeLogin.do";
    private static final String MESSAGE_BROADCAST = "kapi/app/portal/fetchMessagePush";
    private static final String MESSAGE_DELETE = "kapi/app/portal/msgPushDelete";
    private static final String MESSAGE_BROADCAST_V2 = "kapi/app/base/showMessage";
    /**
     * The %s placeholder takes the message id through String.format, without URL encoding.
     */
    private static final String MESSAGE_DELETE_V2 = "kapi/app/base/deleteMessage?msgId=%s";
    private static final String MESSAGE_SEARCH = "kapi/app/base/searchMessage?msgId=%s";

    private static final Logger LOGGER = LoggerBuilder.getLogger(MserviceApiUtil.class);
    private static final String UPDATE_OLAP_SOURCE = "kapi/app/cm/updatedatasource";
    private static final String UPDATE_OLAP_BUDGET_SOURCE = "kapi/app/bgbd/bgupdatedatasource";


    /**
     * Returns the raw response body. IOException from the post goes to the caller unchanged.
     */
    public static String postMservcieAPI(String mserviceUrl, String api, String accessToken, String tenantAlias, String body) throws IOException {
        Map<String, String> headers = getMserviceHeaders(accessToken, tenantAlias);
        String url = mserviceUrl + api;
        return HttpClientUtils.postjson(url, headers, body);
    }

    /**
     * accountIds is comma separated, and each id gets its own tenant lookup and token. For "1,,2",
     * the empty segment is skipped and the result map holds keys "1" and "2". A non-numeric id
     * fails in Long.parseLong. A token failure throws a KDException that ends the whole loop.
     */
    public static Map<String, Object> messageBroadcastV2(String mserviceUrl, String accountIds, String data) {
        String url = mserviceUrl + MESSAGE_BROADCAST_V2;
        Map<String, String> headers = new HashMap<>();
        Map<String, Object> res = new HashMap<>();

        for (String accountId : accountIds.split(",")) {
            if (StringUtils.isEmpty(accountId)) {
                continue;
            }
            String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
            String accessToken = getAccessToken(mserviceUrl, tenantAlias, accountId, false);
            // The one header map is reused across iterations, so it is cleared first to drop the
            // previous account's values.
            headers.clear();
            headers.put("accessToken", accessToken);
            headers.put("tenantAlias", tenantAlias);

            // The value is the response body, or a stack trace text if the post threw IOException,
            // so callers cannot tell failure from the value type alone.
            res.put(accountId, commonPostJson(url, headers, data));
        }
        return res;
    }

    /**
     * Sends the delete as a GET with the message id in the query string, using a freshly fetched
     * token for the single account.
     */
    public static String messageDeleteV2(String mserviceUrl, String accountId, String msgId) {
        String url = mserviceUrl + String.format(MESSAGE_DELETE_V2, msgId);
        String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
        String accessToken = getAccessToken(mserviceUrl, tenantAlias, accountId, false);
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);
        return HttpClientUtils.get(url, headers, null);
    }

    public static String searchMessage(String mserviceUrl, String accountId, String msgId) {
        String url = mserviceUrl + String.format(MESSAGE_SEARCH, msgId);
        String tenantAlias = DataCenterService.getTenantNumByDCId(Long.parseLong(accountId));
        String accessToken = getAccessToken(mserviceUrl, tenantAlias, accountId, false);
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);
        return HttpClientUtils.get(url, headers, null);
    }

    /**
     * Turns an IOException into its stack trace text instead of throwing, so one failing account
     * does not stop a batch.
     */
    private static String commonPostJson(String url, Map<String, String> headers, String data) {
        try {
            return HttpClientUtils.postjson(url, headers, data);
        } catch (IOException e) {
            return ExceptionUtils.getExceptionStackTraceMessage(e);
        }
    }

    /**
     * Returns true only on success. A response whose success flag is not true becomes an
     * IOException carrying the service's message and errorCode fields.
     */
    public static boolean messageBroadcast(String mserviceUrl, String accessToken, String tenantAlias,
        String accountIds, String title, String msg, String sendTime, String endTime, String msgCode)
        throws IOException {
        // These values are passed as the connection and read timeouts of this post only.
        // messageDelete uses the HttpClientUtils defaults.
        int connectionTimeout = 5000;
        int readTimeout = 20000;
        String url = mserviceUrl + MESSAGE_BROADCAST;
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);
        JSONObject data = new JSONObject();
        data.put("title", title);
        data.put("msgCode", msgCode);
        data.put("message", msg);
        data.put("sendTime", sendTime);
        data.put("endTime", endTime);
        data.put("accountIds", accountIds); //多个数据中心以半角逗号分隔
        String resp = HttpClientUtils.postjson(url, headers, data.toJSONString(),
            connectionTimeout, readTimeout);
        LOGGER.info(String.format("message broadcast resp : %s", resp));
        // The response is parsed twice on failure, once here and again below to pull out the error
        // fields.
        boolean result = parsePostResult(resp);
        if (!result) {
            JSONObject obj = JSON.parseObject(resp);
            throw new IOException(String.format("broadcast error, message[%s], errorCode[%s]",
                obj.getString("message"), obj.getString("errorCode")));
        }
        return true;
    }

    public static boolean messageDelete(String mserviceUrl, String accessToken, String tenantAlias,
        String accountIds, String msgCode) throws IOException {
        String url = mserviceUrl + MESSAGE_DELETE;
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("tenantAlias", tenantAlias);
        JSONObject data = new JSONObject();
        data.put("msgCode", msgCode);
        data.put("accountIds", accountIds); //多个数据中心以半角逗号分隔
        String resp = HttpClientUtils.postjson(url, headers, data.toJSONString());
        LOGGER.info(String.format("message delete response : %s", resp));
        if (!parsePostResult(resp)) {
            JSONObject obj = JSON.parseObject(resp);
            throw new IOException(String.format("delete message failed, message[%s], errorCode[%s]",
                obj.getString("message"), obj.getString("errorCode")));
        }
        return true;
    }

    /**
     * Expects a JSON object with a boolean success field.
     */
    private static boolean parsePostResult(String resp) {
        JSONObject obj = JSON.parseObject(resp);
        return obj.getBoolean("success");
    }

    /**
     * Probes every data center that is enabled on the environment or listed in dcIds. Error code
     * 626, which getAccessToken uses for empty parameters, empty responses and non-success states,
     * becomes a message asking to publish the cluster and restart the service. Other KDExceptions
     * are wrapped in a plain Exception.
     */
    public static void checkCosmicIsAlive(Long envId, String dcIds) throws Exception {
        // 检查蓝绿集群
        envId = BGUtils.getBlueClusterId(envId, true);
        String mserviceUrl = EnvironmentService.getMserviceUrl(envId);
        try {
            if (Objects.isNull(dcIds)) {
                Map<String, Set<Long>> enableDC = EnvironmentService.getEnableDC(envId);
                if (enableDC.isEmpty()) {
                    throw new Exception(ResManager.loadKDString("集群下无启用数据中心。", "MserviceApiUtil_0", "bos-mc-core", new Object[0]));
                }
                checkCosmicIsAlive(mserviceUrl, enableDC);
            } else {
                // dcIds根据租户存储，分组
                checkCosmicIsAlive(mserviceUrl, DataCenterService.sortDCIds(dcIds));
            }
        } catch (KDException e) {
            String errorCode = e.getErrorCode().getCode();
            // This assumes the error code is numeric, which holds for the codes getAccessToken
            // creates.
            int intErrorCode = Integer.parseInt(errorCode);
            if (intErrorCode == 626) {
                throw new Exception(ResManager.loadKDString("获取苍穹数据中心信息失败，请发布集群后重启苍穹服务。", "MserviceApiUtil_1", "bos-mc-core", new Object[0]));
            } else {
                throw new Exception(e);
            }
        }

    }

    /**
     * Results from all tenants are merged into one set of failing data center ids.
     */
    public static Set<Long> checkCosmicIsAlive(String mserviceUrl, Map<String, Set<Long>> tenantDCMap) {
        Set<Long> res = new HashSet<>();
        for (Map.Entry<String, Set<Long>> entry : tenantDCMap.entrySet()) {
            res.addAll(checkCosmicIsAlive(mserviceUrl, entry.getKey(), entry.getValue()));
        }
        return res;
    }

    /**
     * A token request stands in as the liveness check. A non-KDException only records the id and
     * goes on. A KDException is rethrown at once, after the id is added to a set that is then
     * discarded.
     */
    public static Set<Long> checkCosmicIsAlive(String mserviceUrl, String tenantNum, Set<Long> dcIds) {
        Set<Long> res = new HashSet<>();
        for (Long dcId : dcIds) {
            try {
                // needRetry is false, so the default retry count is used to keep the probe short.
                getAccessToken(mserviceUrl, tenantNum, String.valueOf(dcId), false);
            } catch (Exception e) {
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                res.add(dcId);
                if (e instanceof KDException) {
                    throw (KDException)e;
                }
            }
        }
        return res;
    }

    /**
     * The token is sent under both the accessToken and access_token header names, so either
     * spelling is accepted.
     */
    public static Map<String, String> getMserviceHeaders(String accessToken, String tenantAlias) {
        Map<String, String> headers = new HashMap<>();
        headers.put("accessToken", accessToken);
        headers.put("access_token", accessToken);
        headers.put("tenantAlias", tenantAlias);
        return headers;
    }

    /**
     * Accepts either a JSON array, taking its first element, or a single JSON object. For
     * "[{\"a\":1}]" the array parse succeeds. For "{\"a\":1}" parseArray throws, and the catch
     * parses it as an object.
     */
    public static JSONObject getJsonObject(String json) {
        json = json.trim();
        try {
            return JSONArray.parseArray(json).getJSONObject(0);
        } catch (Exception ignored) {
            return JSONObject.parseObject(json);
        }
    }

    /**
     * Builds the invocation for a data center and attaches a token fetched with retries enabled. A
     * null invocation or any token failure becomes an UpdateException, and in the failure case the
     * invocation text is appended to the message.
     */
    public static Invocation getInvocationToken(long dataCenterId) {

        Invocation invocation = InvocationFactory.createByDataCenterId(dataCenterId, true);

        if (Objects.isNull(invocation)) {
            throw new UpdateException(ResManager.loadKDString("调用数据中心对象为空，数据中心id：", "MserviceApiUtil_2", "bos-mc-core", new Object[0]) + dataCenterId);
        }
        try {
            String accessToken = getAccessToken(invocation, true);
            invocation.setAccessToken(accessToken);
            return invocation;
        } catch (Exception e) {
            LOGGER.error(ResManager.loadKDString("获取accessToken失败, {}", "MserviceApiUtil_3", "bos-mc-core", new Object[0]), e.getMessage(), e);
            throw new UpdateException(ResManager.loadKDString("获取accessToken失败，调用信息：", "MserviceApiUtil_4", "bos-mc-core", new Object[0]) + invocation, e);
        }
    }

    /**
     * Fills the result step by step: clusterId, then tenantNumber, then mserviceUrl, then
     * accessToken. It returns early with whatever is set when a step fails, so the keys present
     * show how far it got. Failures are logged, not thrown.
     */
    public static JSONObject getCosmicTokenInfo(long tenantId, long dcId) {
        Long clusterId = null;
        String mserviceUrl = null;
        String tenantNumber = null;
        JSONObject res = new JSONObject();

        DynamicObject tenant = BusinessDataServiceHelper.loadSingle("mc_tenants", "cluster,billno",
            new QFilter[] {new QFilter("id", "=", tenantId)});

        // With no cluster, tenantNumber stays null and the method returns after the
        // empty-tenant-number check.
        DynamicObject cluster = tenant.getDynamicObject("cluster");
        if (Objects.nonNull(cluster)) {
            clusterId = (Long)cluster.getPkValue();
            res.put("clusterId", clusterId);
            // 判断集群是否为蓝绿集群
            if (cluster.getBoolean("bgcluster")) {
                // A return value of 0 is treated as no green cluster. A blue-green cluster with no
                // green cluster leaves mserviceUrl null, so the missing-domain branch below is
                // taken.
                long greenClusterId = BGUtils.isExistGreenCluster(clusterId);
                if (greenClusterId != 0L) {
                    // 存在绿集群时使用绿集群的服务地址
                    mserviceUrl = EnvironmentService.getMserviceUrl(greenClusterId);
                }
            } else {
                mserviceUrl = EnvironmentService.getMserviceUrl(clusterId);
            }
            tenantNumber = tenant.getString("billno");
        }

        if (StringUtils.isEmpty(tenantNumber)) {
            LOGGER.error(String.format(ResManager.loadKDString("数据中心[%s]所属租户编码为空", "MserviceApiUtil_5",
                "bos-mc-core", new Object[0]), dcId));
            return res;
        }
        res.put("tenantNumber", tenantNumber);
        if (StringUtils.isEmpty(mserviceUrl)) {
            LOGGER.error(String.format(
                ResManager.loadKDString("数据中心[%s]未配置域名,请先配置租户-环境对应域名！", "MserviceApiUtil_6",
                    "bos-mc-core", new Object[0]), dcId));
            return res;
        }
        res.put("mserviceUrl", mserviceUrl);
        String accessToken;
        try {
            // needRetry is true here, giving six attempts.
            accessToken = getAccessToken(mserviceUrl, tenantNumber, String.valueOf(dcId), true);
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            return res;
        }
        res.put("accessToken", accessToken);
        return res;
    }

    /**
     * Reads the URL, tenant alias and data center id from the invocation and delegates to the
     * string overload.
     */
    public static String getAccessToken(Invocation invocation, boolean needRetry) {
        return getAccessToken(invocation.getMserviceUrl(), invocation.getTenantAlias(),
            String.valueOf(invocation.getDataCenterId()), needRetry);
    }

    /**
     * Error codes: 903 for a refused connection, 904 for a connect timeout, 634 for other I/O
     * failures, and 626 for everything else. The 626 case covers empty arguments, an empty
     * response and a non-success state, and its message includes the URL, tenant and account.
     */
    public static String getAccessToken(String mserviceUrl, String tenantAlias, String accountId, boolean needRetry) {
        try {
            // The check throws a plain Exception inside the try, so it ends up as code 626.
            if (StringUtils.isEmpty(mserviceUrl) || StringUtils.isEmpty(tenantAlias) || StringUtils.isEmpty(accountId)) {
                throw new Exception(ResManager.loadKDString("存在参数为空", "MserviceApiUtil_7", "bos-mc-core", new Object[0]));
            }

            String url = mserviceUrl + MserviceApiUtil.UPGRADE_LOGIN_API;
            JSONObject body = new JSONObject();
            body.put("accountId", accountId);
            body.put("tenantid", tenantAlias);
            String requestBody = body.toJSONString();
            HashMap<String, String> headers = new HashMap<>();
            headers.put("tenantAlias", tenantAlias);
            // Six attempts when retry is requested. Otherwise the HttpsHelper default applies.
            int retryTimes = needRetry ? 6 : HttpsHelper.getRetryTimeDefault();
            String responseJson = HttpsHelper.post(url, headers, requestBody, HttpsHelper.getTimeoutDefault(), retryTimes);
            if (StringUtils.isEmpty(responseJson)) {
                throw new Exception(ResManager.loadKDString("请求返回数据为空", "MserviceApiUtil_8", "bos-mc-core", new Object[0]));
            }
            JSONObject json = JSONObject.parseObject(responseJson);
            String state = json.getString("state");
            // Success requires the state field to be exactly "success". The errorMsg field is put
            // into the resulting 626 message.
            if (!("success".equals(state))) {
                throw new Exception(String.format(ResManager.loadKDString("请求返回错误[%s]", "MserviceApiUtil_9", "bos-mc-core", new Object[0]), json.getString("errorMsg")));
            }
            // The data field is read as a string and parsed again, so both an embedded object and
            // a JSON string holding an object work. The token comes from its access_token field.
            JSONObject data = JSON.parseObject(json.getString("data"));
            return data.getString("access_token");
        } catch (ConnectException e) {
            String message = String.format(ResManager.loadKDString("尝试连接服务地址%s失败，请检查集群服务地址填写是否正确。", "MserviceApiUtil_10", "bos-mc-core", new Object[0]), mserviceUrl);
            ErrorCode errorCode = new ErrorCode(String.valueOf(903), message);
            throw new KDException(errorCode);
        } catch (ConnectTimeoutException e) {
            String message = String.format(ResManager.loadKDString("服务地址%s连接超时，请检查集群服务地址是否填写正确。", "MserviceApiUtil_11",
                "bos-mc-core", new Object[0]), mserviceUrl);
            ErrorCode errorCode = new ErrorCode(String.valueOf(904), message);
            throw new KDException(errorCode);
        } catch (IOException e) {
            String message = ResManager.loadKDString("获取升级凭证失败，请检查数据中心是否可用或修改数据中心信息后未进行发布。", "MserviceApiUtil_12",
                "bos-mc-core", new Object[0]);
            ErrorCode errorCode = new ErrorCode(String.valueOf(634), message);
            throw new KDException(errorCode);
        } catch (Exception e) {
            ErrorCode error = new ErrorCode(String.valueOf(626),
                String.format(ResManager.loadKDString("获取苍穹token失败：%1$s(mserviceUrl=%2$s;tenantId=%3$s;accountId=%4$s)",
                    "MserviceApiUtil_13", "bos-mc-core", new Object[0]), e.getMessage(), mserviceUrl, tenantAlias, accountId));
            throw new KDException(error);
        }
    }

    /**
     * Runs a GET with the default timeout and retry count. It returns a map holding the first
     * traceId response header, or an empty string, and the body under resp. Failures in creating
     * the client or executing the request are thrown to the caller.
     */
    public static Map<String, String> getUpgradeResp(String url, Map<String, String> headers) throws Exception {
        HashMap<String, String> res = new HashMap<>();
        String traceId = "";
        String resp = "";
        HttpsHelper httpsHelper = new HttpsHelper(new HttpGet(url), HttpsHelper.getTimeoutDefault())
                .setHeaders(headers).setRetryTimes(HttpsHelper.getRetryTimeDefault());

        try (CloseableHttpClient client = httpsHelper.createHttpClient()) {
            try (CloseableHttpResponse response = client.execute(httpsHelper.getHttpRequest())) {
                Header[] traceIdHeader = response.getHeaders("traceId");
                if (traceIdHeader != null && traceIdHeader.length > 0) {
                    traceId = traceIdHeader[0].getValue();
                }
                // A failure while reading the body is only logged. resp then stays empty and the
                // map is still returned with the traceId.
                try (BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), StandardCharsets.UTF_8))) {
                    // Lines are rejoined with the platform line separator, so the original line
                    // endings of the body are not kept.
                    resp = in.lines().collect(Collectors.joining(System.getProperty("line.separator")));
                } catch (Exception e) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                }
                res.put("traceId", traceId);
                res.put("resp", resp);
            }
        }
        return res;
    }

    /**
     * Posts jsonData to the data source update API through postMservcieAPI, which sends the token
     * under both header spellings.
     */
    public static String updateOlap(String mserviceUrl, String tenantAlias, String accessToken, String jsonData)
        throws IOException {
        return postMservcieAPI(mserviceUrl, UPDATE_OLAP_SOURCE, accessToken, tenantAlias, jsonData);
    }

    /**
     * Same as updateOlap, but posts to the budget data source update path.
     */
    public static String updateOlapBudget(String mserviceUrl, String tenantAlias, String accessToken, String jsonData)
        throws IOException {
        return postMservcieAPI(mserviceUrl, UPDATE_OLAP_BUDGET_SOURCE, accessToken, tenantAlias, jsonData);
    }

}
