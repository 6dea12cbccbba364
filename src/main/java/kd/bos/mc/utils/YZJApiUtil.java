/*
 * Calls the Yunzhijia open platform over HTTP and unwraps its JSON envelope. createYzjCompany
 * posts account-opening data through getYzj. getYzj turns an empty body or a false "success" flag
 * into a KDException with code 605 and returns only the "data" member. createYzjCompany then
 * copies that member's "eid" and "key" into a YzjCompany.
 */
package kd.bos.mc.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 云之家开发平台对接工具类
 */
public class YZJApiUtil {
    private static final Logger LOGGER = LoggerBuilder.getLogger(YZJApiUtil.class);

    /**
     * The URL is the host and api joined as they are, so the api path must begin with a slash. A
     * reply whose "success" is missing or not a Boolean counts as success, and a reply without
     * "data" yields null.
     */
    private static Object getYzj(String yzjhost, String api, boolean appJson, Map<String, String> header, Map<String, Object> data) throws KDException {
        try {
            String url = yzjhost + api;
            LOGGER.info(String.format(ResManager.loadKDString("调用云之家的URL请求= %1$s ,appJson=%2$s,参数为= %3$s,", "YZJApiUtil_0", "bos-mc-core"),
                    url, appJson, (data != null ? data.toString() : "")));
            String resp;
            if (appJson) {
                resp = HttpClientUtils.postAppJson(url, header, data);
            } else {
                resp = HttpClientUtils.post(url, header, data);
            }
            LOGGER.info(String.format(ResManager.loadKDString("调用云之家数据：%s", "YZJApiUtil_1", "bos-mc-core"), resp));
            if (StringUtils.isEmpty(resp)) {
                ErrorCode error = new ErrorCode(String.valueOf(605), String.format(ResManager.loadKDString("调用云之家失败,无有效数据。URL:%1$s，参数:%2$s", "YZJApiUtil_2", "bos-mc-core"), url, (data == null ? "" : data.toString())));
                throw new KDException(error);
            } else {
                Map<String, Object> respMap = JSONUtils.cast(resp, HashMap.class, true);
                if (respMap.get("success") != null && respMap.get("success") instanceof Boolean) {
                    if (!(Boolean) respMap.get("success")) {
                        ErrorCode error = new ErrorCode(String.valueOf(605), String.format(ResManager.loadKDString("调用云之家数据失败,原因:%s", "YZJApiUtil_3", "bos-mc-core"), respMap.get("error")));
                        throw new KDException(error);
                    }
                }
                return respMap.get("data");
            }
        } catch (KDException ex) {
            throw ex;
        } catch (Exception e) {
            // Any other failure, such as a transport or JSON parsing error, is logged with its
            // stack trace and wrapped under code "1", with the api path in the message.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new KDException(e, new ErrorCode("1", ResManager.loadKDString("失败", "YZJApiUtil_4", "bos-mc-core")), String.format("api=%s", api));
        }
    }

    /**
     * 开户
     */
    public static YzjCompany createYzjCompany(String yzjhostUrl, Map<String, Object> data) {
        // Returns null when the reply has no "data". Otherwise eid and key file stay unset for
        // absent fields, and the casts expect string values.
        YzjCompany company = null;
        Object respData = getYzj(yzjhostUrl, "/openaccess/input/createCompany", true, null, data);
        if (respData != null) {
            Map<String, Object> dataMap = (Map<String, Object>) respData;
            company = new YzjCompany();
            if (dataMap.get("eid") != null) {
                company.setEid((String) dataMap.get("eid"));
            }
            if (dataMap.get("key") != null) {
                company.setKeyFile((String) dataMap.get("key"));
            }
        }
        return company;
    }
}
