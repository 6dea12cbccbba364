/*
 * Maps the numeric code in a monitor reply to a named status with a localized description, and
 * falls back to ERROR for unknown codes.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;

public enum MonitorStatus {
    SUCCESS(200, ResManager.loadKDString("成功","MonitorStatus_0", "bos-mc-core",new Object[0])),
    NO_AUTH(403, ResManager.loadKDString("用户名或密码错误","MonitorStatus_1", "bos-mc-core",new Object[0])),
    NOT_CONTAINER(409, ResManager.loadKDString("当前非容器环境","MonitorStatus_2", "bos-mc-core",new Object[0])),
    EMPTY_APP_NAME(400, ResManager.loadKDString("未解析到需要重启的应用","MonitorStatus_3", "bos-mc-core",new Object[0])),
    ERROR(500, ResManager.loadKDString("状态解析异常","MonitorStatus_4", "bos-mc-core",new Object[0]))
    ;

    public final int code;
    public final String desc;

    MonitorStatus(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * The "code" key must be present, because the Integer is unboxed for comparison. For example,
     * code 409 gives NOT_CONTAINER and code 404 gives ERROR.
     */
    public static MonitorStatus parse(JSONObject jsonObject) {
        Integer code = jsonObject.getInteger("code");
        for (MonitorStatus value : MonitorStatus.values()) {
            if (value.code == code)
                return value;
        }
        return ERROR;
    }

    public static MonitorStatus parse(int code) {
        for (MonitorStatus value : MonitorStatus.values()) {
            if (value.code == code)
                return value;
        }
        return ERROR;
    }

    /**
     * Both the "status" and "code" keys must be present. For example, status true with code 403 is
     * not a success, and parse then yields NO_AUTH.
     */
    public static boolean success(JSONObject jsonObject) {
        return jsonObject.getBoolean("status") && jsonObject.getInteger("code").equals(SUCCESS.code);
    }

}
