package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.encrypt.Encrypters;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 环境公共配置项
 */
public class CommonConfService {

    private static final String ENTITY = "common_conf_entity";

    /**
     * 按配置项编码取值，无此配置项时返回空
     */
    public static String getValueByNumber(String key) {
        return getValueByNumber(key, null);
    }

    /**
     * 按配置项编码取值（加密的配置项返回解密值），无此配置项或值为空时返回默认值
     */
    public static String getValueByNumber(String key, String defaultValue) {
        DynamicObject conf = BusinessDataServiceHelper.loadSingle(ENTITY, "key,value,isencrypt",
                new QFilter[] {new QFilter("key", "=", key)});
        if (conf == null || conf.getString("value") == null || conf.getString("value").isEmpty()) {
            return defaultValue;
        }
        String value = conf.getString("value");
        return conf.getBoolean("isencrypt") ? Encrypters.decode(value) : value;
    }
}
