/*
 * Links tenants in mc_tenants to open-platform third-party apps and turns those apps on or off,
 * calling the platform service and its DTO class only through reflection. authorize and withdraw
 * each run in a new transaction. For every tenant found, they look up the linked app: the
 * mc_third_app row, then the third_app number, then the service's findThirdApp. If no app exists
 * they create and link one, then set its enable flag and call updateThirdAppEnable. checkRights
 * compares the request's app id with the tenant's linked app id, cached in RELATIONS, which
 * authorize and withdraw clear per tenant.
 */
package kd.bos.mc.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypters;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 这是开放平台相关信息的工具类
 * 避免因为一些版本不一致导致的异常
 * 统一使用反射调用
 */
public class OpenApiHelper {

    /**
     * Passed to setSense on a DTO built from scratch by convertAppDto.
     */
    private static final int SENSE_NEW = 1;

    /**
     * Passed to setSense on a DTO read back from the service by getAppDto.
     */
    private static final int SENSE_MODIFY = 2;

    /**
     * Number of the mc_new_user row looked up by getApiUserId.
     */
    public static final String API_USER_DEFAULT = "cosmic";

    /**
     * Service instance created on the first invoke call and reused by all later ones; it stays
     * null while creation fails, so each later call tries again.
     */
    private static Object THIRD_APP_SERVICE;

    public static final String SUPPORT_VERSION = "5.0.023";

    private static final Logger LOGGER = LoggerBuilder.getLogger(OpenApiHelper.class);

    /**
     * Passed as the long expiry argument to the JWT generator in getAccessToken.
     */
    private static final long EXPIRE_DEFAULT = 4102415999000L;

    /**
     * Cache of tenant id to linked app id used by checkRights; a tenant with no link is stored as
     * 0, and an entry is removed only by authorize or withdraw.
     */
    private static final Map<Long, Long> RELATIONS = new HashMap<>();

    /**
     * 根据租户信息授权对应的开放平台应用
     *
     * @throws Throwable
     */
    public static void authorize(List<Long> tenantIds) throws Throwable {
        // Opens a new transaction that is marked for rollback if any tenant in the list fails,
        // after which the exception is rethrown to the caller.
        try (final TXHandle requiresNewTx = TX.requiresNew()) {
            try {
                for (Long id : tenantIds) {
                    // Ids with no mc_tenants row are skipped without error.
                    DynamicObject tenant = getTenant(id);
                    if (Objects.isNull(tenant)) {
                        continue;
                    }
                    // Finds the app linked to the tenant or creates and links one, so the first
                    // authorize for a tenant also provisions its app.
                    ThirdAppDtoProxy dto = getApp(tenant);
                    dto.setEnable(Boolean.TRUE);
                    invoke("updateThirdAppEnable", dto.getThirdAppDto());
                    // 更新缓存
                    RELATIONS.remove(id);
                }
            } catch (Exception ex) {
                requiresNewTx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 撤销指定租户的授权信息
     *
     * @param tenantIds
     * @throws Throwable
     */
    public static void withdraw(List<Long> tenantIds) throws Throwable {
        // Works like authorize with the enable flag set to false; a tenant with no app yet still
        // gets one created and linked, then disabled.
        try (final TXHandle requiresNewTx = TX.requiresNew()) {
            try {
                for (Long id : tenantIds) {
                    DynamicObject tenant = getTenant(id);
                    if (Objects.isNull(tenant)) {
                        continue;
                    }
                    ThirdAppDtoProxy dto = getApp(tenant);
                    dto.setEnable(Boolean.FALSE);
                    invoke("updateThirdAppEnable", dto.getThirdAppDto());
                    // Drops the cached link so the next checkRights reloads it from mc_third_app.
                    RELATIONS.remove(id);
                }
            } catch (Exception ex) {
                requiresNewTx.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 根据租户信息获得（创建）第三方应用
     *
     * @param tenant 租户信息
     * @return
     * @throws Throwable
     */
    private static ThirdAppDtoProxy getApp(DynamicObject tenant) throws Throwable {
        // getThirdAppId returns 0 when no link row exists, which getAppDto turns into null, so
        // creation runs.
        ThirdAppDtoProxy dto = getAppDto(getThirdAppId(tenant.getLong("id")));
        if (Objects.isNull(dto)) {
            dto = createApp(tenant);
        }
        return dto;
    }

    /**
     * 根据租户信息生成并返回第三方应用DTO
     *
     * @param tenant 租户信息
     * @return 第三方应用
     * @throws Throwable
     */
    private static ThirdAppDtoProxy createApp(DynamicObject tenant) throws Throwable {
        // Builds a fresh DTO and queries the service with it as criteria; a match means an app
        // already exists and is returned without writing a link row.
        ThirdAppDtoProxy dto = convertAppDto(tenant);
        List<ThirdAppDtoProxy> apps = findThirdApp(dto);
        // 已存在，无需创建
        if (!apps.isEmpty()) {
            return apps.get(0);
        }
        // 新建第三方应用信息
        invoke("saveThirdApp", dto.getThirdAppDto());

        // 通过number获取刚保存的应用信息
        apps = findThirdApp(dto);
        // 保存未生效
        if (apps.isEmpty()) {
            // Reached when the saved app cannot be found again; the message names the tenant
            // billno, and the exception makes authorize or withdraw roll back.
            throw new Exception(String.format(ResManager.loadKDString("租户[%s]第三方应用数据生成失败。", "OpenApiHelper_0", "bos-mc-core"), 
            		tenant.get("billno")));
        }
        // 创建关联
        link(tenant.getLong("id"), apps.get(0).getId());
        return dto;
    }

    /**
     * 新建第三方应用和租户的对应关系
     *
     * @param tenantId
     * @param thirdAppId
     */
    private static void link(long tenantId, long thirdAppId) {
        // 对于已存在的数据先删除
        DeleteServiceHelper.delete(McThirdAppEntity.ENTITY_NAME,
                new QFilter[]{
                        new QFilter(McThirdAppEntity.TENANT_ID, "=", tenantId),
                        new QFilter(McThirdAppEntity.THIRD_APP_ID, "=", thirdAppId)
                });
        // 新建对应关系
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(McThirdAppEntity.ENTITY_NAME);
        // Deleting the same tenant and app pair beforehand keeps one row per pair even when link
        // runs again; rows linking the tenant to other apps are left in place.
        relation.set(McThirdAppEntity.TENANT_ID, tenantId);
        relation.set(McThirdAppEntity.THIRD_APP_ID, thirdAppId);
        // Stored as epoch milliseconds.
        relation.set(McThirdAppEntity.CREATE_TIME, System.currentTimeMillis());
        SaveServiceHelper.save(new DynamicObject[]{relation});
    }

    /**
     * 根据第三方应用ID获取第三方应用DTO
     *
     * @param thirdAppId 第三方应用ID
     * @return 第三方应用DTO
     */
    private static ThirdAppDtoProxy getAppDto(long thirdAppId) throws Throwable {
        // 0 is what getThirdAppId returns for a tenant with no link row.
        if (0L == thirdAppId) {
            return null;
        }
        // The link may point at an app id with no third_app row; that also yields null and leads
        // to creation.
        DynamicObject thirdApp = getThirdApp(thirdAppId);
        if (Objects.isNull(thirdApp)) {
            return null;
        }
        String appNumber = thirdApp.getString(ThirdAppEntity.NUMBER);
        ThirdAppDtoProxy findDto = new ThirdAppDtoProxy();
        findDto.setNumber(appNumber);

        // The service is queried by number alone, and its first result is taken and marked as a
        // modification.
        List<ThirdAppDtoProxy> apps = findThirdApp(findDto);
        ThirdAppDtoProxy dto = apps.get(0);
        dto.setSense(SENSE_MODIFY);
        return dto;
    }

    /**
     * 将租户信息转换为第三方应用DTO
     *
     * @param tenant 租户信息
     * @return 第三方应用DTO
     * @throws Throwable
     */
    public static ThirdAppDtoProxy convertAppDto(DynamicObject tenant) throws Throwable {
        // The number comes from the tenant id and the name from the billno; if the default proxy
        // constructor could not load the DTO class, these setters throw.
        ThirdAppDtoProxy dto = new ThirdAppDtoProxy();
        dto.setNumber(getAppNumber(tenant.getLong("id")));
        dto.setName(getAppName(tenant.getString("billno")));
        // 已创建状态
        dto.setStatus("C");
        // 默认禁用
        dto.setEnable(Boolean.FALSE);
        // Created disabled; authorize turns enable on afterward through updateThirdAppEnable.
        dto.setAllowAllApi(Boolean.TRUE);
        dto.setAllowIp(Boolean.TRUE);

        Timestamp now = new Timestamp(System.currentTimeMillis());
        long currentUser = UserUtils.getUserId();
        dto.setCreateTime(now);
        dto.setCreator(currentUser);
        dto.setModifyTime(now);
        dto.setModifier(currentUser);
        // 非历史数据
        dto.setIsold("0");
        // Token from getAccessToken, built from the tenant billno and signature.
        dto.setAccessToken(getAccessToken(tenant));
        // 设定为新建
        dto.setSense(SENSE_NEW);
        return dto;
    }

    /**
     * 使用租户ID加密后截取20个字符作为应用编码
     *
     * @param tenantId 租户ID
     * @return 应用编码
     */
    private static String getAppNumber(long tenantId) {
        // Keeps the 20 characters ending two before the end of the cipher text: for a 30-character
        // cipher that is indexes 8 to 27; a cipher shorter than 22 characters throws
        // StringIndexOutOfBoundsException.
        String cipher = Encrypters.encode(String.valueOf(tenantId));
        return cipher.substring(cipher.length() - 22, cipher.length() - 2);
    }

    /**
     * 第三方应用名称最多20个字符
     *
     * @param tenantNumber
     * @return
     */
    private static String getAppName(String tenantNumber) {
        // Example: a 25-character billno keeps its first 20 characters; a null billno throws
        // NullPointerException.
        return tenantNumber.length() <= 20 ? tenantNumber : tenantNumber.substring(0, 20);
    }

    /**
     * 生成用于开放平台access_token值
     * 优先使用JWT格式，不支持时使用加密后的签名，均截取前50位
     *
     * @param tenant 租户信息
     * @return AccessToken
     */
    public static String getAccessToken(DynamicObject tenant) {
        // The claims carry only the billno, and the tenant signature is passed as the method's
        // String argument.
        Map<String, String> claims = new HashMap<>();
        claims.put("billno", tenant.getString("billno"));
        String signature = tenant.getString("signature");
        try {
            // Loaded by name so the code still runs where the JWT helper class is absent; any
            // failure, including a result shorter than 50 characters, falls through to the catch.
            Class<?> jwt = Class.forName("kd.bos.openapi.base.util.JWTUtils");
            Method method = jwt.getMethod("generateJWTByMapParameters", Map.class, String.class, long.class);
            Object t = method.invoke(jwt.newInstance(), claims, signature, EXPIRE_DEFAULT);
            return String.valueOf(t).substring(0, 50);
        } catch (Exception e) {
            // Fallback of the first 50 characters of the encrypted signature; it sits outside the
            // try, so a cipher shorter than 50 characters throws to the caller.
            return Encrypters.encode(tenant.getString("signature")).substring(0, 50);
        }
    }

    /**
     * 校验权限
     * 仅限制调用方（当前context已设定）账号必须与被调方（目标操作租户）配置一致
     *
     * @param targetTenant 被调用方
     * @return 是否有权限
     */
    public static boolean checkRights(DynamicObject targetTenant) {
        // 不是通过开放平台调用
        String api3rdAppId = RequestContext.get().getApi3rdAppId();
        // Requests not made through the open platform carry no numeric app id and are always
        // allowed.
        if (StringUtils.isEmpty(api3rdAppId) || !StringUtils.isNumeric(api3rdAppId)) {
            return true;
        }
        long tenantId = targetTenant.getLong("id");
        // The cache is filled on a miss, including 0 for unlinked tenants, so later checks skip
        // the database query.
        Long targetThirdAppId = RELATIONS.get(tenantId);
        if (Objects.isNull(targetThirdAppId)) {
            targetThirdAppId = getThirdAppId(tenantId);
            RELATIONS.put(tenantId, targetThirdAppId);
        }
        // 如果被调租户还未被开放平台创建
        if (0L == targetThirdAppId) {
            // A tenant with no linked app accepts calls from any app.
            return true;
        }
        // Example: request app id "123" passes for a tenant linked to app 123 and fails for one
        // linked to app 456.
        return Long.parseLong(api3rdAppId) == targetThirdAppId;
    }

    /**
     * 获取指定租户信息
     *
     * @param tenantId 租户ID
     * @return 租户信息
     */
    public static DynamicObject getTenant(long tenantId) {
        // Returns null when no tenant has that id, which authorize and withdraw use to skip ids.
        return getTenant(new QFilter("id", "=", tenantId));
    }

    /**
     * 获取指定租户信息
     *
     * @param filter 租户清单过滤条件
     * @return 租户信息
     */
    private static DynamicObject getTenant(QFilter filter) {
        // Loads only id, billno and signature, the fields read by convertAppDto and
        // getAccessToken.
        return BusinessDataServiceHelper.loadSingle("mc_tenants",
                "id,billno,signature",
                new QFilter[]{filter});
    }

    /**
     * 获取符合条件的租户
     *
     * @param filter 租户清单过滤条件
     * @return 租户信息
     */
    public static DynamicObjectCollection getTenants(QFilter filter) {
        // Returns plain query rows with the same three fields rather than loaded business objects.
        return QueryServiceHelper.query("mc_tenants",
                "id,billno,signature",
                new QFilter[]{filter});
    }

    /**
     * 返回租户对应的第三方应用ID
     *
     * @param tenantId 租户ID
     * @return 第三方应用ID
     */
    public static long getThirdAppId(long tenantId) {
        // Takes a single link row; 0 signals that the tenant has no link, which getAppDto and
        // checkRights treat as not created.
        DynamicObject mcThirdApp = QueryServiceHelper.queryOne(McThirdAppEntity.ENTITY_NAME,
                "id,thirdappid",
                new QFilter[]{new QFilter(McThirdAppEntity.TENANT_ID, "=", tenantId)});

        if (Objects.isNull(mcThirdApp)) {
            return 0L;
        }
        return mcThirdApp.getLong(McThirdAppEntity.THIRD_APP_ID);
    }

    /**
     * 获取开放平台的第三方应用
     *
     * @param thirdAppId 第三方应用ID
     * @return
     */
    public static DynamicObject getThirdApp(long thirdAppId) {
        // Returns null when no third_app row has the id, which getAppDto treats as a missing app.
        return QueryServiceHelper.queryOne(ThirdAppEntity.ENTITY_NAME,
                "id,number",
                new QFilter[]{new QFilter(ThirdAppEntity.ID, "=", thirdAppId)});
    }

    /**
     * Returns the id of the mc_new_user whose number is API_USER_DEFAULT, or 0 when none exists.
     */
    public static long getApiUserId() {
        DynamicObject user = QueryServiceHelper.queryOne("mc_new_user",
                "id",
                new QFilter[]{new QFilter("number", "=", API_USER_DEFAULT)});
        if (Objects.isNull(user)) {
            return 0L;
        }
        return user.getLong("id");
    }

    /**
     * Loads the implementation class by name; on failure it logs and rethrows, so the calling
     * invoke fails and THIRD_APP_SERVICE stays null.
     */
    private static Object createThirdAppService() throws Exception {
        try {
            Class<?> thirdAppImpl = Class.forName("kd.bos.openapi.service.thirdapp.impl.ThirdAppServiceImpl");
            return thirdAppImpl.newInstance();
        } catch (Exception e) {
            LOGGER.info("Construct ThirdAppService failed, with current lower versions.");
            throw e;
        }
    }

    /**
     * 返回符合查询条件的第三方应用信息
     *
     * @param dto 第三方应用查询条件
     * @return 第三方应用信息
     */
    @SuppressWarnings("unchecked")
    private static List<ThirdAppDtoProxy> findThirdApp(ThirdAppDtoProxy dto) throws Throwable {
        // The service returns raw DTO objects, and each is wrapped so callers keep using the
        // reflective accessors.
        List<Object> apps = (List<Object>) invoke("findThirdApp", dto.getThirdAppDto());
        List<ThirdAppDtoProxy> proxies = new ArrayList<>(apps.size());
        for (Object app : apps) {
            proxies.add(new ThirdAppDtoProxy(app));
        }
        return proxies;
    }

    /**
     * Calls a public method of the platform service by name.
     */
    private static Object invoke(String methodName, Object... args) throws Throwable {
        if (Objects.isNull(THIRD_APP_SERVICE)) {
            THIRD_APP_SERVICE = createThirdAppService();
        }
        try {
            // Parameter types come from the runtime classes of the arguments, so getMethod needs a
            // method declared with those exact classes; a null argument throws
            // NullPointerException here.
            Class<?>[] paramTypes = new Class[args.length];
            for (int i = 0; i < args.length; i++) {
                paramTypes[i] = args[i].getClass();
            }
            Method method = THIRD_APP_SERVICE.getClass().getMethod(methodName, paramTypes);
            return method.invoke(THIRD_APP_SERVICE, args);
        } catch (InvocationTargetException e) {
            // Unwraps the reflective wrapper so callers see the service's own exception;
            // NoSuchMethodException and other reflection errors pass through unchanged.
            Throwable ex = e.getTargetException();
            LOGGER.info(String.format("Invoke %s failed, cause by %s.", methodName, ex.getMessage()));
            throw ex;
        }
    }


    /**
     * Entity and field names of the mc_third_app table that links a tenant id to a third-party app
     * id.
     */
    private static class McThirdAppEntity {
        private static final String ENTITY_NAME = "mc_third_app";
        private static final String ID = "id";
        private static final String TENANT_ID = "tenantid";
        private static final String THIRD_APP_ID = "thirdappid";
        private static final String CREATE_TIME = "createtime";
    }

    /**
     * Entity and field names of the platform's third_app table, read by getThirdApp and getAppDto.
     */
    public static class ThirdAppEntity {
        private static final String ENTITY_NAME = "third_app";
        private static final String ID = "id";
        public static final String NUMBER = "number";
    }

    /**
     * ThirdAppDto ---> ThirdAppDtoProxy ---> Reflection
     */
    private static class ThirdAppDtoProxy {
        /**
         * Platform DTO instance; null when the default constructor could not load the class, in
         * which case every setter throws NullPointerException.
         */
        private Object thirdAppDto;

        public ThirdAppDtoProxy() {
            try {
                Class<?> clazz = Class.forName("kd.bos.openapi.thirdapp.ThirdAppDto");
                this.thirdAppDto = clazz.newInstance();
            } catch (Exception e) {
                LOGGER.info(String.format("Cause by %s.", e.getMessage()));
                LOGGER.info("Trying to construct dto failed, with current lower versions.");
            }
        }

        /**
         * Wraps a DTO already returned by the service, as findThirdApp does.
         */
        public ThirdAppDtoProxy(Object thirdAppDto) {
            this.thirdAppDto = thirdAppDto;
        }

        public Object getThirdAppDto() {
            return thirdAppDto;
        }

        public Long getId() throws Throwable {
            // The getter's return value is cast to Long.
            return (Long) invoke("getId");
        }

        public void setNumber(String number) throws Throwable {
            invoke("setNumber", number);
        }

        public void setName(String name) throws Throwable {
            invoke("setName", name);
        }

        public void setStatus(String status) throws Throwable {
            invoke("setStatus", status);
        }

        public void setEnable(boolean enable) throws Throwable {
            // The boolean is boxed to Boolean for the varargs call and mapped back to boolean in
            // invoke.
            invoke("setEnable", enable);
        }

        public void setAllowAllApi(boolean allowAllApi) throws Throwable {
            invoke("setAllowallapi", allowAllApi);
        }

        public void setAllowIp(boolean allowIp) throws Throwable {
            invoke("setAllowip", allowIp);
        }

        public void setCreateTime(Timestamp time) throws Throwable {
            invoke("setCreateTime", time);
        }

        public void setCreator(Long user) throws Throwable {
            // Takes Long because invoke maps only Integer and Boolean back to primitives, so the
            // DTO setter must declare a Long parameter.
            invoke("setCreator", user);
        }

        public void setModifyTime(Timestamp time) throws Throwable {
            invoke("setModifytime", time);
        }

        public void setModifier(Long user) throws Throwable {
            invoke("setModifier", user);
        }

        public void setIsold(String isold) throws Throwable {
            invoke("setIsold", isold);
        }

        public void setAccessToken(String accessToken) throws Throwable {
            invoke("setAccessToken", accessToken);
        }

        // 操作类型：新建或修改
        public void setSense(int sense) throws Throwable {
            // Receives SENSE_NEW or SENSE_MODIFY, boxed to Integer and mapped back to int.
            invoke("setSense", sense);
        }

        private Object invoke(String methodName, Object... args) throws Throwable {
            try {
                Class<?>[] paramTypes = new Class[args.length];
                for (int i = 0; i < args.length; i++) {
                    // Varargs box primitive arguments, so Integer and Boolean are turned back into
                    // int and boolean to match setters declared with primitives; other classes,
                    // such as Long, String and Timestamp, are used as they are.
                    Class<?> clazz = args[i].getClass();
                    // 处理基本数据类型
                    if (clazz == Integer.class) {
                        clazz = int.class;
                    }
                    if (clazz == Boolean.class) {
                        clazz = boolean.class;
                    }
                    paramTypes[i] = clazz;
                }
                Method method = this.thirdAppDto.getClass().getMethod(methodName, paramTypes);
                return method.invoke(this.thirdAppDto, args);
            } catch (InvocationTargetException e) {
                // Rethrows what the DTO method itself threw, after logging its message.
                Throwable ex = e.getTargetException();
                LOGGER.info(String.format("Invoke %s failed, cause by %s.", methodName, ex.getMessage()));
                throw ex;
            }
        }
    }
}
