/*
 * Describes the places a license can come from and returns the connection settings for each one.
 * Each constant carries a short code and a localized label. get turns a stored code back into a
 * constant and falls back to CLOUD_KD. The getApi, getIsvApi, getClientId and getClientSecret
 * methods switch on the constant and look up a CommonConfService setting by key. For the two cloud
 * platforms they also pass a value read from MCProperties. Sources without a case in a given
 * method get an empty string.
 */
package kd.bos.mc.license;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.MCProperties;
import kd.bos.mc.service.CommonConfService;
import kd.bos.util.StringUtils;

/**
 * 授权获取来源平台枚举
 *     授权来源或者授权后台挂在的平台
 */
public enum LicenseSource {
    // 公有云的 授权缓存服务器
    PUBLIC_CACHE("PUBCA", ResManager.loadKDString("公有云许可缓存服务器", "LicenseSource_0", "bos-mc-core", new Object[0])),
    // 私有云的 演示服务器
    PRIVATE_DEMO("PRIDE", ResManager.loadKDString("私有云演示服务器", "LicenseSource_1", "bos-mc-core", new Object[0])),
    // 正式云平台
    CLOUD_KD("CLOKD", ResManager.loadKDString("正式云平台", "LicenseSource_2", "bos-mc-core", new Object[0])),
    // 测试云平台
    CLOUD_SZ_KD("CSZKD", ResManager.loadKDString("测试云平台", "LicenseSource_3", "bos-mc-core", new Object[0])),
    // ISV合作伙伴
    ISV("ISV", ResManager.loadKDString("ISV伙伴许可服务器", "LicenseSource_4", "bos-mc-core", new Object[0]));

    /**
     * value is the short code that get compares exactly and case-sensitively; description is a
     * localized label resolved once, when the enum constants are created.
     */
    private String value;
    private String description;

    LicenseSource(String value, String description) {
        this.value = value;
        this.description = description;
    }

    public String getValue() {
        return value;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Each source reads its own URL key; PRIVATE_DEMO has no case, so it yields an empty string.
     * Only CLOUD_KD and CLOUD_SZ_KD pass a second, properties-file value to the lookup.
     */
    public String getApi() {
        String api;
        switch (this) {
            case CLOUD_KD:
                api = CommonConfService.getValueByNumber(KEY_CKD_URL, CKD_URL);
                break;
            case CLOUD_SZ_KD:
                api = CommonConfService.getValueByNumber(KEY_CSZ_URL, CSZ_URL);
                break;
            case PUBLIC_CACHE:
                api = CommonConfService.getValueByNumber(KEY_PUBLIC_CACHE_URL);
                break;
            case ISV:
                api = CommonConfService.getValueByNumber(KEY_ISV_URL);
                break;
            default:
                api = StringUtils.getEmpty();
                break;
        }
        return api;
    }

    /**
     * Only the two cloud platforms have an ISV endpoint here; ISV itself returns empty from this
     * method and gets its URL from getApi instead.
     */
    public String getIsvApi() {
        String api;
        switch (this) {
            case CLOUD_KD:
                api = CommonConfService.getValueByNumber(KEY_ISV_CKD_URL, ISV_CKD_URL);
                break;
            case CLOUD_SZ_KD:
                api = CommonConfService.getValueByNumber(KEY_ISV_CSZ_URL, ISV_CSZ_URL);
                break;
            default:
                api = StringUtils.getEmpty();
                break;
        }
        return api;
    }

    /**
     * The client id and the matching secret in getClientSecret are resolved per platform. Only
     * CLOUD_KD and CLOUD_SZ_KD have credentials, so all other sources yield an empty string.
     */
    public String getClientId() {
        String clientId;
        switch (this) {
            case CLOUD_KD:
                clientId = CommonConfService.getValueByNumber(KEY_CKD_CLIENT_ID, CKD_CLIENT_ID);
                break;
            case CLOUD_SZ_KD:
                clientId = CommonConfService.getValueByNumber(KEY_CSZ_CLIENT_ID, CSZ_CLIENT_ID);
                break;
            default:
                clientId = StringUtils.getEmpty();
                break;
        }
        return clientId;
    }

    public String getClientSecret() {
        String clientSecret;
        switch (this) {
            case CLOUD_KD:
                clientSecret = CommonConfService.getValueByNumber(KEY_CKD_CLIENT_SECRET, CKD_CLIENT_SECRET);
                break;
            case CLOUD_SZ_KD:
                clientSecret = CommonConfService.getValueByNumber(KEY_CSZ_CLIENT_SECRET, CSZ_CLIENT_SECRET);
                break;
            default:
                clientSecret = StringUtils.getEmpty();
                break;
        }
        return clientSecret;
    }

    /**
     * 许可是否来于公有云的缓存服务器
     */
    public boolean isFromPublic() {
        return this == PUBLIC_CACHE;
    }

    public boolean isFromIsv() {
        return this == ISV;
    }

    /**
     * 获取默认的授权来源
     */
    public static LicenseSource getDefault() {
        return CLOUD_KD;
    }

    /**
     * Example: get("ISV") returns ISV, while get("isv"), get("xyz") or get(null) find no equal
     * code and return CLOUD_KD. A null argument never throws, because the call is made on each
     * constant's non-null value.
     */
    public static LicenseSource get(String value) {
        for (LicenseSource ls : LicenseSource.values()) {
            if (ls.getValue().equals(value)) {
                return ls;
            }
        }
        return getDefault();
    }

    // 授权来源key
    public static final String KEY_LICENSE_SOURCE = "ls.value";


    /**
     * Java initializes these statics after the enum constants but before any method can be called.
     * The MCProperties values are therefore read once, at class load, and later changes to the
     * properties are not seen through these fields.
     */
    private static final String KEY_CKD_URL = "cloud.url";
    private static final String KEY_CKD_CLIENT_ID = "cloud.clientId";
    private static final String KEY_CKD_CLIENT_SECRET = "cloud.clientSecret";
    private static final String CKD_URL = MCProperties.get4Lic(KEY_CKD_URL);
    private static final String CKD_CLIENT_ID = MCProperties.get4Lic(KEY_CKD_CLIENT_ID);
    private static final String CKD_CLIENT_SECRET = MCProperties.get4Lic(KEY_CKD_CLIENT_SECRET);

    private static final String KEY_CSZ_URL = "cloud.sz.url";
    private static final String KEY_CSZ_CLIENT_ID = "cloud.sz.clientId";
    private static final String KEY_CSZ_CLIENT_SECRET = "cloud.sz.clientSecret";
    private static final String CSZ_URL = MCProperties.get4Lic(KEY_CSZ_URL);
    private static final String CSZ_CLIENT_ID = MCProperties.get4Lic(KEY_CSZ_CLIENT_ID);
    private static final String CSZ_CLIENT_SECRET = MCProperties.get4Lic(KEY_CSZ_CLIENT_SECRET);

    /**
     * The public cache URL and the ISV license URL are looked up by key alone, with no
     * properties-file value passed alongside.
     */
    private static final String KEY_PUBLIC_CACHE_URL = "public.cache.url";

    private static final String KEY_ISV_URL = "isv.license.url";
    private static final String KEY_ISV_CKD_URL = "isv.cloud.url";
    private static final String KEY_ISV_CSZ_URL = "isv.cloud.sz.url";
    private static final String ISV_CKD_URL = MCProperties.get4Lic(KEY_ISV_CKD_URL);
    private static final String ISV_CSZ_URL = MCProperties.get4Lic(KEY_ISV_CSZ_URL);
}
