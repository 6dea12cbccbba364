/*
 * Fetches license data from a remote license service over HTTPS and turns the replies into lists
 * of maps keyed "content" (plus "code" in the full build flow) or into JSON objects. The full flow
 * asks the server to build licenses, polls the build job, then downloads. The cache flow fills a
 * tenant's URL template and decrypts each returned entry with LicenseCacheImpl, and the DEV and
 * ISV flows use the source's ISV address. Standard replies pass through getRespJson, which
 * requires errcode 0, and ISV replies through getIsvRespJson, which requires code 200; both turn
 * server errors into exceptions. Every request uses the timeout from getTimeout.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.kd.tenant.license.LicenseCacheImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.Tenant;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class TxzApiUtil {

    /**
     * Query key for the product instance code. downloadLicenseInfoIsv also copies the ISV reply's
     * instance code under this key, so both lookup paths return the same field.
     */
    public static final String PARAM_PRODUCT_CODE = "prod_inst_code";
    /**
     * 全量制作
     */
    private static final String LICENSE_BUILD_ALL = "/kdproduct/prod_env/license/build";
    /**
     * downloadLicenses appends the build, progress and download paths to the same API base in that
     * order, with the same credential query string each time.
     */
    private static final String LICENSE_PROCESS_ALL = "/kdproduct/prod_env/license/build_process";
    private static final String LICENSE_DOWNLOAD_ALL = "/kdproduct/prod_env/license/download";

    /**
     * downloadLicenseInfo uses this path when the serial number is not 10 characters long;
     * 10-character numbers use LICENSE_SN_CD_KEY together with a cd_key.
     */
    private static final String LICENSE_SN = "/kdproduct/check/product/sn";

    private static final String LICENSE_SN_CD_KEY = "/kdproduct/inst/info";

    /**
     * These two paths go under the ISV API base (LicenseSource.getIsvApi) rather than the standard
     * API base.
     */
    private static final String LICENSE_ISV_CODE = "/license/getproductinstancecode";
    private static final String LICENSE_ISV_DOWNLOAD = "/license/devlicense";

    /**
     * Upper bound on progress queries. With a one-second sleep between tries, the wait before
     * downloading is at most about nine seconds plus request time.
     */
    private static final int LICENSE_RETRY_TIMES = 10;

    /**
     * Status field of standard replies. getRespJson reads it with getIntValue, so a missing field
     * reads as 0 and counts as success.
     */
    private static final String ERR_CODE = "errcode";

    private static final String DESC_CN = "description_cn";

    private static final String DESC = "description";

    private static final int ERR_CODE_SUCCESS = 0;

    /**
     * The one error code that getRespJson wraps in its own message instead of passing the server
     * text straight through.
     */
    private static final int ERR_CODE_SN_NOT_FOUND = 4064;


    private static final Logger LOGGER = LoggerBuilder.getLogger(TxzApiUtil.class);

    /**
     * 根据lic编号下载所有的lic文件
     *
     * @return
     */
    public static List<Map<String, Object>> downloadLicenses(LicenseSource ls, String code) throws Exception {
        // Each step below throws on a missing address or an error reply, so no later request is
        // sent after a failed one.
        String api = ls.getApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception(ResManager.loadKDString("\u8bb8\u53ef\u670d\u52a1\u5668\u5730\u5740\u4e3a\u7a7a\uff0c\u8bf7\u786e\u8ba4\u8bb8\u53ef\u6765\u6e90\u3002", "TxzApiUtil_0",
                    "bos-mc-core", new Object[0]));
        }

        // String.replace throws NullPointerException on a null replacement, so a null client id,
        // secret or code fails here before any request. The same query string is reused for the
        // build, progress and download calls.
        String params = "?client_id=${clientId}&client_secret=${clientSecret}&prod_inst_code=${productInstanceId}"
            .replace("${clientId}", ls.getClientId())
            .replace("${clientSecret}", ls.getClientSecret())
            .replace("${productInstanceId}", code);

        int timeout = getTimeout();
        String url = api + LICENSE_BUILD_ALL;
        LOGGER.info(String.format(
            ResManager.loadKDString("\u4ece%1$s\u5236\u4f5c\u8bb8\u53ef\uff0c\u5f53\u524dAPI\uff1a%2$s", "TxzApiUtil_1", "bos-mc-core", new Object[0]),
            ls.getDescription(), url));

        // getRespJson has already thrown if errcode was not 0, so only a missing data object is
        // checked here.
        JSONObject res = getRespJson(HttpsHelper.get(url + params, timeout));
        if (Objects.isNull(res.get("data"))) {
            throw new Exception(
                ResManager.loadKDString("\u5236\u4f5c\u8bb8\u53ef\u672a\u8fd4\u56de\u4efb\u52a1ID", "TxzApiUtil_2", "bos-mc-core", new Object[0]));
        }
        // The job id from the build call is appended to every progress query below; an empty id
        // stops the flow.
        String jobIds = res.getJSONObject("data").getString("job_id");
        if (StringUtils.isEmpty(jobIds)) {
            throw new Exception(
                ResManager.loadKDString("\u5236\u4f5c\u8bb8\u53ef\u672a\u8fd4\u56de\u4efb\u52a1ID", "TxzApiUtil_2", "bos-mc-core", new Object[0]));
        }

        url = api + LICENSE_PROCESS_ALL;
        LOGGER.info(String.format(
            ResManager.loadKDString("\u4ece%1$s\u67e5\u8be2\u5236\u4f5c\u8bb8\u53ef\u8fdb\u5ea6\uff0c\u5f53\u524dAPI\uff1a%2$s", "TxzApiUtil_3", "bos-mc-core", new Object[0]),
            ls.getDescription(), url));
        // 轮询制作进度，每秒一次，最多LICENSE_RETRY_TIMES次
        int retryTimes = 0;
        // The loop ends either when a reply reports status 2 or after LICENSE_RETRY_TIMES queries.
        // In both cases the method goes on to download, so a build whose status never reached 2
        // still reaches the download call.
        do {
            res = getRespJson(HttpsHelper.get(url + params + "&job_id=" + jobIds, timeout));
            JSONObject data = res.getJSONObject("data");
            // getIntValue yields 0 when the field is absent, which never matches 2, so such a
            // reply just uses up a try.
            int status = data.getIntValue("status");
            if (status == 2) {
                // 获取成功了
                break;
            }
            retryTimes++;
            // Example: the tenth query without status 2 raises retryTimes to 10, logs the limit
            // and breaks without sleeping.
            if (retryTimes >= LICENSE_RETRY_TIMES) {
                LOGGER.info(String.format(ResManager
                    .loadKDString("\u67e5\u8be2\u8bb8\u53ef\u5236\u4f5c\u8fdb\u5ea6\u5df2\u8d85\u8fc7\u9650\u5236\u6b21\u6570(%s\u6b21)\uff0c\u5373\u5c06\u5f00\u59cb\u4e0b\u8f7d", "TxzApiUtil_4", "bos-mc-core", new Object[0]),
                    LICENSE_RETRY_TIMES));
                break;
            }
            Thread.sleep(1000L);
        } while (true);

        url = api + LICENSE_DOWNLOAD_ALL;
        LOGGER.info(String.format(
            ResManager.loadKDString("\u4ece%1$s\u4e0b\u8f7d\u8bb8\u53ef\uff0c\u5f53\u524dAPI\uff1a%2$s", "TxzApiUtil_5", "bos-mc-core", new Object[0]),
            ls.getDescription(), url));
        // The download reply's data must be an array of objects. Each element is cast to
        // JSONObject and reduced by getLicenseInfo to its license text and instance code.
        JSONObject json = getRespJson(HttpsHelper.get(url + params, timeout));
        List<Map<String, Object>> licList = new ArrayList<>();
        JSONArray licenses = json.getJSONArray("data");
        for (Object o : licenses) {
            licList.add(getLicenseInfo((JSONObject)o));
        }
        return licList;
    }

    /**
     * 下载许可缓存文件
     *
     * @param tenant
     * @return
     * @throws Exception
     */
    public static List<Map<String, Object>> downloadLicenseCache(Tenant tenant) throws Exception {
        // Here the tenant's API is a URL template, not a base. Its placeholders are filled from
        // the tenant's bill number, signature and product instance code, and no client credentials
        // are added.
        String url = tenant.getLicenseSource().getApi();
        if (StringUtils.isEmpty(url)) {
            throw new Exception(
                ResManager.loadKDString("\u8bb8\u53ef\u670d\u52a1\u5668\u5730\u5740\u4e3a\u7a7a\uff0c\u8bf7\u786e\u8ba4\u8bb8\u53ef\u6765\u6e90\u3002", "TxzApiUtil_0", "bos-mc-core", new Object[0]));
        }
        int timeout = getTimeout();
        url = url.replace("${tenantId}", tenant.getBillNo())
            .replace("${softwareCode}", tenant.getSignature())
            .replace("${productInstanceCode}", tenant.getProdnstCode());
        LOGGER.info(String.format(
            ResManager.loadKDString("\u51c6\u5907\u4ece%1$s\u4e0b\u8f7d\u8bb8\u53ef\uff0c\u5f53\u524dAPI\uff1a%2$s", "TxzApiUtil_6", "bos-mc-core", new Object[0]),
            tenant.getLicenseSource().getDescription(), url));

        // The raw reply is read as text and parsed below, not by getRespJson, so errcode is not
        // checked; success is judged only by the presence of data.
        String resp = HttpsHelper.get(url, timeout);

        LOGGER.info(
            String.format(ResManager.loadKDString("\u4e0b\u8f7d\u8bb8\u53ef\u8fd4\u56de\u6570\u636e\uff1a%s", "TxzApiUtil_7", "bos-mc-core", new Object[0]), resp));

        if (StringUtils.isEmpty(resp)) {
            throw new Exception(
                ResManager.loadKDString("\u4e0b\u8f7d\u8bb8\u53ef\u6587\u4ef6\u5185\u5bb9\u4e3a\u7a7a\u3002", "TxzApiUtil_8", "bos-mc-core", new Object[0]));
        }
        List<String> res = new ArrayList<>();
        try {
            JSONObject info = JSONObject.parseObject(resp);
            Object data = info.get("data");
            // This exception is not a JSONException, so it passes through the catch below
            // unchanged, carrying the server's description text.
            if (Objects.isNull(data)) {
                throw new Exception(String.format(
                    ResManager.loadKDString("\u4e0b\u8f7d\u8bb8\u53ef\u5931\u8d25\uff1a%s", "TxzApiUtil_9", "bos-mc-core", new Object[0]),
                    info.get("description")));
            }
            // data may be an array of encrypted strings or a single value; both are normalized to
            // a list of strings for decryption.
            if (data instanceof JSONArray) {
                for (Object licStr : (JSONArray)data) {
                    res.add(licStr.toString());
                }
            } else {
                res.add(data.toString());
            }

        } catch (JSONException e) {
            // Only parse failures land here. The raw reply goes into the thrown message so the
            // unparseable text can be seen.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new Exception(String.format(
                ResManager.loadKDString("\u8bb8\u53ef\u6570\u636e\u8f6c\u6362\u5f02\u5e38\uff1a\u201c%s\u201d", "TxzApiUtil_10", "bos-mc-core", new Object[0]), resp));
        }

        List<Map<String, Object>> rs = new ArrayList<>(res.size());
        for (String re : res) {
            // One encrypted string can decrypt to several license objects, so rs can hold more or
            // fewer entries than res.
            List<JSONObject> licenses = new LicenseCacheImpl(re).getDecryptedData();
            for (JSONObject lic : licenses) {
                Map<String, Object> info = new HashMap<>();
                // When a decrypted object has no "license" key, the whole encrypted string is kept
                // as the content. The value is cast to String, so a non-string license value
                // throws ClassCastException.
                String content = (String)lic.getOrDefault("license", re);
                info.put("content", content);
                rs.add(info);
            }
        }
        return rs;
    }

    /**
     * 下载DEV环境的许可
     *
     * @param ls
     * @param code
     * @return
     * @throws Exception
     */
    public static List<Map<String, Object>> downloadLicenseDEV(LicenseSource ls, String code, String softwareCode)
        throws Exception {
        // Uses the ISV address. The query parameter names here are camelCase (productInstanceCode,
        // softwareCode), unlike the standard flow.
        String api = ls.getIsvApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception(
                ResManager.loadKDString("\u8bb8\u53ef\u670d\u52a1\u5668\u5730\u5740\u4e3a\u7a7a\uff0c\u8bf7\u786e\u8ba4\u8bb8\u53ef\u6765\u6e90\u3002", "TxzApiUtil_0", "bos-mc-core", new Object[0]));
        }
        api += LICENSE_ISV_DOWNLOAD;
        String params =
            "?client_id=${clientId}&client_secret=${clientSecret}&productInstanceCode=${productInstanceId}&softwareCode=${softwareCode}"
                .replace("${clientId}", ls.getClientId())
                .replace("${clientSecret}", ls.getClientSecret())
                .replace("${productInstanceId}", code)
                .replace("${softwareCode}", softwareCode);
        String url = api + params;
        int timeout = getTimeout();
        // Logs the address without the query string, so the client id and secret in params are not
        // written to the log.
        LOGGER.info(String.format(
            ResManager.loadKDString("\u51c6\u5907\u4ece%1$s\u4e0b\u8f7d\u8bb8\u53ef\uff0c\u5f53\u524dAPI\uff1a%2$s", "TxzApiUtil_6", "bos-mc-core", new Object[0]),
            ls.getDescription(), api));
        String resp = HttpsHelper.get(url, timeout);
        LOGGER.info(
            String.format(ResManager.loadKDString("\u4e0b\u8f7d\u8bb8\u53ef\u8fd4\u56de\u6570\u636e\uff1a%s", "TxzApiUtil_7", "bos-mc-core", new Object[0]), resp));
        // Returns only when the reply's code is 200. data is then read as a string, so the list
        // has exactly one entry whose content is that string, or null if data is absent.
        JSONObject json = getIsvRespJson(resp);
        String data = json.getString("data");
        List<Map<String, Object>> rs = new ArrayList<>(2);
        Map<String, Object> info = new HashMap<>();
        info.put("content", data);
        rs.add(info);
        return rs;
    }

    /**
     * 获取许可的一些信息
     *
     * @param ls
     * @param sn
     * @return
     */
    public static JSONObject downloadLicenseInfo(LicenseSource ls, String sn, String cdKey) throws Exception {
        // The standard API is read even for DEV numbers, so an empty standard address throws
        // before the DEV check below.
        String api = ls.getApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception(
                ResManager.loadKDString("\u8bb8\u53ef\u670d\u52a1\u5668\u5730\u5740\u4e3a\u7a7a\uff0c\u8bf7\u786e\u8ba4\u8bb8\u53ef\u6765\u6e90\u3002", "TxzApiUtil_0", "bos-mc-core", new Object[0]));
        }
        String params = "?client_id=${clientId}&client_secret=${clientSecret}"
            .replace("${clientId}", ls.getClientId())
            .replace("${clientSecret}", ls.getClientSecret());
        String url = api;
        // Example: "xy-dev-0042" upper-cases to a string containing "DEV" and goes to the ISV
        // lookup; the credential string built above is then unused. A null sn throws
        // NullPointerException here.
        if (sn.toUpperCase().contains("DEV")) {
            return downloadLicenseInfoIsv(ls, sn);
        }
        // Ten-character serial numbers need the cd key, so a null cdKey fails in replace on that
        // branch only; other lengths ignore cdKey.
        boolean isNeedCdKey = sn.length() == 10;
        if (isNeedCdKey) {
            url += LICENSE_SN_CD_KEY;
            params +=
                "&sn=${sn}&cd_key=${cdKey}".replace("${sn}", sn).replace("${cdKey}", cdKey);
        } else {
            url += LICENSE_SN;
            params += "&sn=${sn}".replace("${sn}", sn);
        }
        LOGGER.info(String.format(
            ResManager.loadKDString("\u51c6\u5907\u4ece%1$s\u83b7\u53d6\u8bb8\u53ef\u4fe1\u606f\uff0c\u5f53\u524dAPI\uff1a%2$s", "TxzApiUtil_11", "bos-mc-core", new Object[0]),
            ls.getDescription(), url));
        JSONObject json = getRespJson(HttpsHelper.get(url + params, getTimeout()));
        // Returns the data object as given, so callers read the instance code from prod_inst_code.
        return json.getJSONObject("data");
    }

    private static JSONObject downloadLicenseInfoIsv(LicenseSource ls, String sn) throws Exception {
        String api = ls.getIsvApi();
        if (StringUtils.isEmpty(api)) {
            throw new Exception(
                ResManager.loadKDString("\u8bb8\u53ef\u670d\u52a1\u5668\u5730\u5740\u4e3a\u7a7a\uff0c\u8bf7\u786e\u8ba4\u8bb8\u53ef\u6765\u6e90\u3002", "TxzApiUtil_0", "bos-mc-core", new Object[0]));
        }
        // The sn placeholder stays in params and is filled only after the base and query are
        // joined.
        api += LICENSE_ISV_CODE;
        String params = "?productSN=${sn}&client_id=${clientId}&client_secret=${clientSecret}"
            .replace("${clientId}", ls.getClientId())
            .replace("${clientSecret}", ls.getClientSecret());
        String url = (api + params).replace("${sn}", sn);
        LOGGER.info(String.format(
            ResManager.loadKDString("\u51c6\u5907\u4ece%1$s\u83b7\u53d6\u4f19\u4f34ISV\u8bb8\u53ef\u4fe1\u606f\uff0c\u5f53\u524dAPI\uff1a%2$s", "TxzApiUtil_12", "bos-mc-core", new Object[0]),
            ls.getDescription(), api));
        JSONObject json = getIsvRespJson(HttpsHelper.get(url, getTimeout()));

        // 返回的实例编码字段名不同，这里统一放到prod_inst_code中
        JSONObject data = json.getJSONObject("data");
        // The value also stays under productInstanceCode; PARAM_PRODUCT_CODE gets a copy, or null
        // if the reply lacks it. A reply with no data object makes this line throw
        // NullPointerException.
        data.put(TxzApiUtil.PARAM_PRODUCT_CODE, data.get("productInstanceCode"));

        return data;
    }

    // 获取许可详情
    private static Map<String, Object> getLicenseInfo(JSONObject info) {
        // Keeps only these two fields; any other fields of a license entry are dropped.
        Map<String, Object> rs = new HashMap<>();
        rs.put("content", info.get("license"));
        rs.put("code", info.get(PARAM_PRODUCT_CODE));
        return rs;
    }

    public static int getTimeout() {
        // Falls back to HttpsHelper's default when the property is unset or not numeric. A digit
        // string too large for an int makes parseInt throw, and the empty catch keeps the default.
        int timeout = HttpsHelper.getTimeoutDefault();
        try {
            String timeOut = System.getProperty("mc.getLicense.timeout");
            if (StringUtils.isNumeric(timeOut)) {
                timeout = Integer.parseInt(timeOut);
            }
        } catch (Exception e) {
        }
        return timeout;
    }

    /**
     * Example: {"errcode":0,...} is returned as is; {"errcode":4064,"description":"x"} throws the
     * not-activated message wrapping "x"; a nonzero code with neither description field throws a
     * generic message.
     */
    private static JSONObject getRespJson(String resp) throws Exception {
        try {
            JSONObject json = JSONObject.parseObject(resp);
            int code = json.getIntValue(ERR_CODE);
            if (code != ERR_CODE_SUCCESS) {
                // The description_cn text is preferred; the plain description is used only when
                // that one is empty.
                String desc = json.getString(DESC_CN);
                if (StringUtils.isEmpty(desc)) {
                    desc = json.getString(DESC);
                }
                if (StringUtils.isEmpty(desc)) {
                    throw new Exception(
                        ResManager.loadKDString("\u4e0b\u8f7d\u8bb8\u53ef\u8fd4\u56de\u4e3a\u7a7a\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458", "TxzApiUtil_13", "bos-mc-core", new Object[0]));
                }
                if (code == ERR_CODE_SN_NOT_FOUND) {
                    throw new Exception(String.format(
                        ResManager.loadKDString("\u8be5\u8bb8\u53ef\u672a\u5728\u4f01\u4e1a\u4e91\u5e73\u53f0\u6fc0\u6d3b(%s)", "TxzApiUtil_14", "bos-mc-core", new Object[0]),
                        desc));
                }
                throw new Exception(String.valueOf(desc));
            }
            return json;
        } catch (JSONException e) {
            // On malformed JSON the raw reply is recorded in the mc_license log, and the method
            // then rethrows with the parser's message.
            Tools.addLog("mc_license", ResManager.loadKDString("\u4e0b\u8f7d\u8bb8\u53ef\u5f02\u5e38", "TxzApiUtil_15",
                "bos-mc-core", new Object[0]), resp);
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new Exception(String.format(
                ResManager.loadKDString("\u6570\u636e\u8f6c\u6362\u5f02\u5e38\uff1a%s", "TxzApiUtil_16", "bos-mc-core", new Object[0]),
                e.getMessage()));
        }
    }

    /**
     * The ISV service signals success with code 200 rather than errcode 0, so a missing code reads
     * as 0 and is treated as failure.
     */
    private static JSONObject getIsvRespJson(String resp) throws Exception {
        try {
            JSONObject json = JSONObject.parseObject(resp);
            int code = json.getIntValue("code");
            if (code != 200) {
                // Error text is taken from message, falling back to msg, then description_cn, then
                // description. If none of these is present, a generic exception is thrown.
                Object desc = json.getOrDefault("message", json.get("msg"));
                if (Objects.isNull(desc)) {
                    desc = json.getOrDefault(DESC_CN, json.get(DESC));
                }
                if (Objects.isNull(desc)) {
                    throw new Exception(ResManager.loadKDString("\u4e0b\u8f7d\u8bb8\u53ef\u8fd4\u56de\u4e3a\u7a7a\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458",
                        "TxzApiUtil_13", "bos-mc-core", new Object[0]));
                }
                throw new Exception(String.valueOf(desc));
            }
            return json;
        } catch (JSONException e) {
            Tools.addLog("mc_license", ResManager.loadKDString("\u4e0b\u8f7d\u8bb8\u53ef\u5f02\u5e38", "TxzApiUtil_15",
                "bos-mc-core", new Object[0]), resp);
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new Exception(String.format(
                ResManager.loadKDString("\u6570\u636e\u8f6c\u6362\u5f02\u5e38\uff1a%s", "TxzApiUtil_16", "bos-mc-core", new Object[0]),
                e.getMessage()));
        }
    }
}
