/*
 * Defines the license kinds, each holding a localized short name and a longer description loaded
 * through ResManager, except POC, whose two strings are literal. getValue4DataOne turns a numeric
 * license code into one of these short names.
 */
package kd.bos.mc.data;

import kd.bos.dataentity.resource.ResManager;

/**
 * 许可版本类型
 *
 */
public enum LicenseType {

    /**
     * 正式
     */
    OFFICIAL(ResManager.loadKDString("正式", "LicenseType_0", "bos-mc-core", new Object[0]),
            ResManager.loadKDString("正式许可", "LicenseType_1", "bos-mc-core", new Object[0])),
    /**
     * 临时
     */
    TEMPORARY(ResManager.loadKDString("临时", "LicenseType_2", "bos-mc-core", new Object[0]),
            ResManager.loadKDString("临时许可", "LicenseType_3", "bos-mc-core", new Object[0])),
    /**
     * poc
     */
    POC("poc", "poc"),
    /**
     * 轻量版
     */
    LIGHTWEIGHT(ResManager.loadKDString("轻量版", "LicenseType_4", "bos-mc-core", new Object[0]),
            ResManager.loadKDString("轻量版许可", "LicenseType_5", "bos-mc-core", new Object[0])),
    ;

    private String value;
    private String desc;

    LicenseType(String value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public String getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 许可版本
     *
     * @param licenseType 2:临时许可,其余为正式许可
     * @return LicenseType枚举value
     */
    public static String getValue4DataOne(int licenseType) {
        // Only code 2 maps to the temporary name; any other number, including 0 or a negative one,
        // falls through to the official name.
        if (licenseType == 2) {
            return TEMPORARY.getValue();
        }
        return OFFICIAL.getValue();
    }
}
