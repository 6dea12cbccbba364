/*
 * Names environment kinds and builds the "prefix-detail" strings that describe an environment,
 * where the prefix is a service kind such as public or private and the detail is a stage such as
 * standard or test. getValue resolves that string for callers: a JVM system property wins, and
 * otherwise the license source decides.
 */
package kd.bos.mc.data;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.license.LicenseSource;
import kd.bos.util.StringUtils;

/**
 * 环境类型
 *
 */
public enum TenantType {

    PUBLIC("public", ResManager.loadKDString("公有云", "TenantType_0", "bos-mc-core", new Object[0]))
    , PRIVATE("private", ResManager.loadKDString("私有云", "TenantType_1", "bos-mc-core", new Object[0]))
    , STANDARD("standard", ResManager.loadKDString("正式环境", "TenantType_2", "bos-mc-core", new Object[0]))
    , POC("poc", ResManager.loadKDString("POC环境", "TenantType_3", "bos-mc-core", new Object[0]))
    , TEST("test", ResManager.loadKDString("测试环境", "TenantType_4", "bos-mc-core", new Object[0]))
    , DEV("dev", ResManager.loadKDString("开发环境", "TenantType_5", "bos-mc-core", new Object[0]))
    ;

    private String value;
    private String desc;

    TenantType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    private static final String SEPARATOR = "-";

    /**
     * 转换标准环境类型字符串
     *
     * @param prefix 服务区分：如 public
     * @param detail 环境区分：如 standard
     */
    public static String getValue4DataOne(TenantType prefix, TenantType detail) {
        // Joins the two value strings with "-", so PUBLIC and TEST give "public-test"; a null
        // argument throws a NullPointerException.
        return prefix.getValue() + SEPARATOR + detail.getValue();
    }

    /**
     * @return 默认标准环境类型字符串：private-standard
     */
    public static String getDefaultValue() {
        return getValue4DataOne(PRIVATE, STANDARD);
    }

    public static final String SYSTEM_PROPERTY_KEY = "tenant.type";

    /**
     * 为使用方提供统一的环境类型字符串获取API
     * 优先级1：使用Java系统变量： tenant.type
     * 优先级2：公有云为public-test;私有云为private-standard
     *
     * @param ls license实例对象
     * @return 公有云true：默认为测试环境；私有云false：默认为正式环境
     */
    public static String getValue(LicenseSource ls) {
        String type = System.getProperty(SYSTEM_PROPERTY_KEY);
        // A non-empty tenant.type property is returned as it is, without checking that it matches
        // any constant here.
        if (StringUtils.isNotEmpty(type)) {
            return type;
        }
        // Without the property, only the license's public flag decides: true gives "public-test"
        // and false gives "private-standard".
        if (ls.isFromPublic()) {
            return getValue4DataOne(PUBLIC, TEST);
        }
        return getDefaultValue();
    }
}
