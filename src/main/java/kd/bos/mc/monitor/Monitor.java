/*
 * Talks to a monitor service over HTTP using a base URL, a user name and an encoded password. The
 * constructors normalise the URL and encode the password. Every request then posts a JSON body
 * that carries the cached credential map to the base URL plus a command path. getServiceList
 * returns the service instances, and scrollRestart sends a restart form. The shared
 * MonitorResponseDeserializer checks the reply status, or isConnectable checks it through
 * MonitorStatus. Any failure reaches the caller as a MonitorInvocationException, except in
 * isRunningInsideContainer, which logs it and returns false.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.common.http.HttpsHelper;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class Monitor {
    /**
     * Defaults kept by the three-argument constructor; the JSON constructor replaces both with
     * values from its config.
     */
    public static final int DEFAULT_INTERVAL = 10;
    public static final int DEFAULT_RETRY_TIMES = 10;

    private String url;
    private final String userName;
    private String password;
    private int retryInterval = DEFAULT_INTERVAL;
    private int retryTimes = DEFAULT_RETRY_TIMES;

    /**
     * Built on the first getAuth call and reused by every later request body.
     */
    private Map<String, String> auth;

    public Monitor(String url, String userName, String password) {
        this.url = url;
        this.userName = userName;
        this.password = password;
        initialize();
    }

    /**
     * Keys "interval" and "retrytimes" must be present, because their Integer values are unboxed
     * into int fields.
     */
    public Monitor(JSONObject confObj) {
        Objects.requireNonNull(confObj);
        url = confObj.getString("url");
        userName = confObj.getString("username");
        password = confObj.getString("pass");
        retryInterval = confObj.getInteger("interval");
        retryTimes = confObj.getInteger("retrytimes");
        initialize();
    }

    /**
     * The url must be non-null. For example, a base ending in "mc" becomes "mc/", so command paths
     * such as external/getServiceList/ join after a slash. The password goes through
     * Encrypters.encode unless Encrypters.isEncrypted already reports it as encoded, which stops a
     * second encoding.
     */
    private void initialize() {
        if (!url.endsWith("/")) {
            url += "/";
        }
        if (!Encrypters.isEncrypted(password)) {
            password = Encrypters.encode(password);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getRetryInterval() {
        return retryInterval;
    }

    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }

    public int getRetryTimes() {
        return retryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    /**
     * Guava's ImmutableMap builder rejects null values, so a null user name or password makes the
     * first call throw NullPointerException. Once built, the map is cached and cannot be changed.
     */
    public Map<String, String> getAuth() {
        if (auth != null) {
            return auth;
        }
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
        builder.put("username", this.userName);
        builder.put("password", this.password);
        auth = builder.build();
        return this.auth;
    }

    private static final Logger logger = LoggerBuilder.getLogger(Monitor.class);

    public static final String COMMAND_GET_SERVICE_LIST = "external/getServiceList/";

    public static final String COMMAND_SCROLL_RESTART = "external/scrollRestart/";

    public static final String APPSTORE_URL = "APPSTORE_URL";
    public static final String APP_SPLIT = "appSplit";
    public static final String APP_IDS = "appIds";
    public static final String BOS_LIBS = "BOSLIBS";
    public static final String BIZ_LIBS = "BIZLIBS";
    public static final String TRD_LIBS = "TRDLIBS";
    public static final String CUS_LIBS = "CUSLIBS";

    public static final String RUNNING_INSIDE_CONTAINER = "isRunningInsideContainer";

    public String urlGetServiceList() {
        return url + COMMAND_GET_SERVICE_LIST;
    }

    public String urlScrollRestart() {
        return url + COMMAND_SCROLL_RESTART;
    }

    /**
     * Returns a new mutable map on each call, so callers can add request-specific keys without
     * touching other requests; only the auth map inside is shared.
     */
    public Map<String, Object> getBodyWithAuth() {
        Map<String, Object> body = new HashMap<>();
        body.put("auth", getAuth());
        return body;
    }

    /**
     * Returns normally only when the service-list call succeeds. Otherwise it logs the problem and
     * throws MonitorInvocationException, whose message carries the status description, the JSON
     * parse message or the original error message. response starts empty, so the log shows an
     * empty response when the post itself fails.
     */
    public void isConnectable() throws Exception {
        String response = StringUtils.getEmpty();
        try {
            response = HttpsHelper.post(urlGetServiceList(), null, JSON.toJSONString(getBodyWithAuth()));
            JSONObject object = JSON.parseObject(response);
            if (!MonitorStatus.success(object)) {
                MonitorStatus status = MonitorStatus.parse(object);
                logger.error("response status error. response is {}.", response);
                throw new MonitorInvocationException(ResManager.loadKDString("monitor返回状态信息异常，", "Monitor_0", "bos-mc-core", new Object[0]) + status.desc);
            }
            return;
        } catch (JSONException je) {
            logger.error("解析返回信息异常", je);
            throw new MonitorInvocationException(ResManager.loadKDString("解析返回信息异常，", "Monitor_1", "bos-mc-core", new Object[0]) + je.getMessage());
        } catch (Exception e) {
            // The status failure thrown inside the try lands in this generic catch; it is rethrown
            // as is so that its status message is not wrapped a second time.
            if (e instanceof MonitorInvocationException) {
                throw e;
            }
            logger.error("try connect error. url is {}, username is {}, response is {}",
                    url, userName, response, e);
            throw new MonitorInvocationException(ResManager.loadKDString("测试连接异常，", "Monitor_2", "bos-mc-core", new Object[0]) + e.getMessage());
        }
    }

    /**
     * Resolves to
     * "APPSTORE_URL,appSplit,appIds,isRunningInsideContainer,BOSLIBS,BIZLIBS,TRDLIBS,CUSLIBS".
     */
    public static final String REQUIRED_PROPERTIES = String.join(","
            , APPSTORE_URL
            , APP_SPLIT
            , APP_IDS
            , RUNNING_INSIDE_CONTAINER
            , BOS_LIBS
            , BIZ_LIBS
            , TRD_LIBS
            , CUS_LIBS);

    /**
     * Read once when the class loads, with defaults "0" and "1", and sent as strings in every
     * restart form. Changing these system properties later has no effect.
     */
    private static final String restartType = System.getProperty("mc.monitor.restartType", "0");
    private static final String parallelType = System.getProperty("mc.monitor.parallelType", "1");

    /**
     * The singleton deserializer, shared by all Monitor instances.
     */
    MonitorResponseDeserializer deserializer = MonitorResponseDeserializer.getInstance();

    /**
     * Asks only for the container property and reads it from the first returned instance. Any
     * exception, including the deserializer's error for an empty service list, is logged and
     * turned into false.
     */
    public boolean isRunningInsideContainer() {
        try {
            List<InstanceInfo> serviceList = getServiceList(RUNNING_INSIDE_CONTAINER);
            if (serviceList == null || serviceList.isEmpty()) {
                return false;
            }
            InstanceInfo instanceInfo = serviceList.get(0);
            Map<String, String> properties = instanceInfo.getProperties();
            // An instance that lacks the property counts as not running in a container.
            String value = properties.getOrDefault(RUNNING_INSIDE_CONTAINER, "false");
            return Boolean.parseBoolean(value);
        } catch (Exception e) {
            logger.error("get prop isRunningInsideContainer failure.", e);
            return false;
        }
    }

    public List<InstanceInfo> getServiceList() throws Exception {
        return getServiceList(null);
    }

    /**
     * When requiredProperties is null or empty, the body has no "properties" key. A failed status,
     * or missing data or serviceInfoList, comes out as MonitorInvocationException from the
     * deserializer.
     */
    public List<InstanceInfo> getServiceList(String requiredProperties) throws Exception {
        String url = urlGetServiceList();
        Map<String, Object> body = getBodyWithAuth();
        if (StringUtils.isNotEmpty(requiredProperties)) {
            body.put("properties", requiredProperties);
        }
        String response = StringUtils.getEmpty();
        try {
            response = HttpsHelper.post(url, null, JSON.toJSONString(body));
            JSONObject object = JSON.parseObject(response);
            deserializer.checkStatus(object);
            return deserializer.deserialize(object);
        } catch (Exception e) {
            // Network, parse or cast failures are wrapped with the URL and the raw response, and
            // the cause is kept; the deserializer's own exceptions pass through unchanged.
            if (e instanceof MonitorInvocationException) {
                throw e;
            }
            throw new MonitorInvocationException(String.format(ResManager.loadKDString("接口：%1$s调用异常，返回值%2$s", "Monitor_3", "bos-mc-core", new Object[0])
                    , url, response), e);
        }
    }

    /**
     * Posts the auth body plus the restart form. Only the reply status is checked, and no data is
     * read back.
     */
    public void scrollRestart(Set<String> selectApps) throws Exception {
        String url = urlScrollRestart();
        Map<String, Object> body = getBodyWithAuth();
        body.put("scrollRestartForm", getScrollRestartForm(selectApps));
        String response = StringUtils.getEmpty();
        try {
            response = HttpsHelper.post(url, null, JSON.toJSONString(body));
            JSONObject object = JSON.parseObject(response);
            deserializer.checkStatus(object);
        } catch (Exception e) {
            if (e instanceof MonitorInvocationException) {
                throw e;
            }
            throw new MonitorInvocationException(String.format(ResManager.loadKDString("接口：%1$s调用异常，返回值%2$s", "Monitor_3", "bos-mc-core", new Object[0])
                    , url, response), e);
        }
    }

    /**
     * Builds the scroll restart form from the restart type, the parallel type
     * and the selected app names.
     */
    private Map<String, Object> getScrollRestartForm(Set<String> selectApps) {
        Map<String, Object> result = new HashMap<>();
        result.put("restartType", restartType);
        result.put("parallelType", parallelType);
        // The Set itself goes into the form, and fastjson writes it as a JSON array when the body
        // is serialized.
        result.put("selectAppNames", selectApps);
        return result;
    }

    /**
     * Pairs each library property key with a short lower-case name, for example BOS_LIBS with
     * "BOSLIBS" and "bos".
     */
    enum Library {
        BOS_LIBS(Monitor.BOS_LIBS, "bos")
        , BIZ_LIBS(Monitor.BIZ_LIBS, "biz")
        , TRD_LIBS(Monitor.TRD_LIBS, "trd")
        , CUS_LIBS(Monitor.CUS_LIBS, "cus");

        final String prop;
        final String mapDir;

        Library(String prop, String mapDir) {
            this.prop = prop;
            this.mapDir = mapDir;
        }
    }

}
