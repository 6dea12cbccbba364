/*
 * Answers permission and password questions about the current request's user for the front end,
 * delegating each lookup to UserService with the user id from RequestContext. A shared volatile
 * flag switches most checks off; it is set at class load by comparing the data center's own
 * version with 4.0.002. When the flag is false, hasAdmin, isNormalUser, isOriginPsd and
 * isInvalidPwd return false, and getAvailPeriod returns 7. The class also keeps per-user home page
 * version data in a distributed cache, builds a guard URL and masks phone numbers.
 */
package kd.bos.mc.utils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.mc.MCProperties;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.mode.User;
import kd.bos.mc.service.UserService;
import kd.bos.mc.upgrade.self.SelfParamsHelper;
import kd.bos.mc.version.VersionRecordService;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 前端使用MC相关的功能的工具服务
 */
public class UserUtils {

    /**
     * Computed once in the static block and again only by refreshPermSignal. If the first
     * computation fails, it is set to true so the checks stay on.
     */
    private volatile static boolean CHECK_PERM;

    private static final String CHECK_PERM_VER = "4.0.002";


    /**
     * One shared cache region. The keys below prefix the user id, so each user reads only their
     * own entries.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("mc_main_page");

    private static final Logger LOGGER = LoggerBuilder.getLogger(SelfParamsHelper.class);

    static {
        try {
            CHECK_PERM =
                Tools.compareVersion(VersionRecordService.getSelfDCVersion(), CHECK_PERM_VER) > 0;
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            CHECK_PERM = true;
        }
    }

    private static final String KEY_COSMIC_GUARD = "cosmic_guard";

    private UserUtils() {

    }

    /**
     * 处理用户权限校验信号
     */
    public static void revisePermSignal() {
        // Recomputes only while checks are off; once the flag is true, this method never turns it
        // back off.
        if (!CHECK_PERM) {
            refreshPermSignal();
        }
    }

    /**
     * 获取当前用户ID
     * @return
     */
    public static long getUserId(){
        // Parses the request's user id string, so a missing or non-numeric id throws
        // NumberFormatException.
        return Long.parseLong(RequestContext.get().getUserId());
    }

    /**
     * 判断是否有管理员用户
     * @return
     */
    public static boolean hasAdmin(){
        // UserService is not queried at all when checks are off.
        return CHECK_PERM && UserService.getAdminCount() > 0;
    }
    /**
     * 判断当前是否为临时用户
     * @return
     */
    public static boolean isGuestUser(){
        return isGuestUser(getUserId());
    }

    public static boolean isGuestUser(long userId){
        // Compares the stored user type code with the guest code. Unlike isNormalUser, this check
        // is not gated by the flag.
        return UserService.USER_TYPE_GUEST == UserService.getUserType(userId);
    }
    /**
     * 判断当前是否为普通用户
     * @return
     */
    public static boolean isNormalUser(){
        return CHECK_PERM && isNormalUser(getUserId());
    }

    public static boolean isNormalUser(long userId){
        return UserService.USER_TYPE_NORMAL == UserService.getUserType(userId);
    }

    /**
     * 判断当前是否为超级管理员
     * @return
     */
    public static boolean isAdmin(){
        return isAdmin(getUserId());
    }

    public static boolean isAdmin(long userId){
        return UserService.USER_TYPE_ADMIN == UserService.getUserType(userId);
    }

    /**
     * 判断用户是否使用初始密码
     * @return
     */
    public static boolean isOriginPsd(){
        // Both passwords are fetched before the flag is checked. The user counts as using an
        // initial password if the stored hash matches the configured default or the
        // initial-password mark is set.
        String originPsd = MCProperties.get("user.psd.default");
        String psd = UserService.getPSD(getUserId());
        return CHECK_PERM && (PasswordEncryptUtil.authenticate(psd, originPsd) || isInitialPwd());
    }

    /**
     * 判断用户是否使用初始密码
     * @return
     */
    private static boolean isInitialPwd(){
        return CHECK_PERM && UserService.isInitialPwd(getUserId());
    }

    /**
     * 判断用户列表中是否包含admin用户
     * @param userIds
     * @return
     */
    public static boolean containsAdmin(List<Long> userIds){
        long adminId = UserService.getAdminId();
        // adminId is boxed to Long for contains, which matches by value against the list's Long
        // elements.
        return userIds.contains(adminId);
    }

    /**
     * 获取用户
     * @param userId
     * @return
     */
    public static User getUser(long userId){
        return new User(UserService.queryUser(userId));
    }

    /**
     * 获取用户
     * @return
     */
    public static User getUser(){
        return new User(UserService.queryUser(getUserId()));
    }


    /**
     * 指定指定的用户为超级管理员
     * @param userId
     * @return
     */
    public static boolean assignAdmin(long userId){
        return UserService.setUserAsAdmin(userId);
    }

    /**
     * 按当前版本刷新权限校验信号
     */
    public static void refreshPermSignal(){
        // Unlike the static block, this has no catch, so a failure reading the version propagates
        // and leaves the flag unchanged.
        CHECK_PERM =
            Tools.compareVersion(VersionRecordService.getSelfDCVersion(), CHECK_PERM_VER) > 0;
    }

    /**
     * 是否执行权限处理逻辑
     * @return
     */
    public static boolean isCheckPerm(){
        return CHECK_PERM;
    }

    /**
     * 获取管理员的用户ID
     * @return
     */
    public static long getAdminId(){
        return UserService.getAdminId();
    }

    /**
     * 判断密码是否过期
     * @return true：过期
     */
    public static boolean isInvalidPwd(){
        return CHECK_PERM && UserService.isExpiredPwd(getUserId());
    }

    /**
     * 设置初始密码标记
     * @param userId
     */
    public static void setInitialPwdSign(long userId){
        UserService.setInitialPwdSign(userId);
    }

    public static void resetInitialPwdSign(long userId){
        UserService.resetInitialPwdSign(userId);
    }

    /**
     * 获取当前用户密码剩余可用天数
     * @return
     */
    public static int getAvailPeriod(){
        if(!CHECK_PERM){
            return 7;
        }
        // Returns -1 when no expiry date is stored.
        Date expiredDate =  UserService.getExpiredDate(getUserId());
        if(expiredDate == null){
            return -1;
        }
        Date now = new Date();
        long diff = expiredDate.getTime() - now.getTime();
        // Whole days, truncated toward zero by integer division of milliseconds. Example: 36 hours
        // left gives 1, 12 hours overdue gives 0, and 30 hours overdue gives -1, the same value as
        // the no-date case.
        return (int)(diff/(24*60 * 60 * 1000));
    }

    /**
     * 是否展示卫士功能
     *
     * @return
     */
    public static boolean isShowGuard(){

        String property = System.getProperty(KEY_COSMIC_GUARD);
        // Requires both that the current user has the admin type and that the JVM property
        // cosmic_guard is exactly "true".
        return isAdmin() && "true".equals(property);
    }

    public static String getGuardUrl(String urlPrefix, String user, String accountId){

        // user and accountId are appended as given, without URL encoding.
        return urlPrefix + "?appNumber=kded_cosmic_guard&userId="+user+"&accountId="+accountId;
    }


    public static String getSensitivePhone(String phone) {
        // Example: "12345678901" becomes "123****8901". Any other length, an empty string or null
        // is returned unchanged.
        if (!StringUtils.isEmpty(phone) && phone.length() == 11) {
            return phone.substring(0, 3) + "****" + phone.substring(7);
        }

        return phone;
    }

    /**
     * 获取首页缓存中的集群版本信息
     *
     * @return 版本信息，缓存key包含当前用户的ID
     */
    public static Map<String, String> getHomePageClusterInfo() {
        // Returns the entries stored under this user's key, which live as long as the put below
        // allows.
        return cache.getAll(getUserId() + "_clusterInfo");
    }

    /**
     * 将集群版本信息置于首页缓存中
     *
     * @param map 版本信息，缓存key包含当前用户的ID
     */
    public static void putHomePageClusterInfo(Map<String, String> map) {
        // Stored with a timeout argument of 30 * 60 = 1800, so the data is refetched once the
        // cache drops it.
        cache.put(getUserId() + "_clusterInfo", map, 30 * 60);
    }

    /**
     * 获取首页缓存中的数据中心版本信息
     *
     * @return 版本信息，缓存key包含当前用户的ID
     */
    public static Map<String, String> getHomePageDcInfo() {
        return cache.getAll(getUserId() + "_datacenterInfo");
    }

    /**
     * 将数据中心版本信息置于首页缓存中
     *
     * @param map 版本信息，缓存key包含当前用户的ID
     */
    public static void putHomePageDcInfo(Map<String, String> map) {
        // Same timeout as the cluster entry but a separate key, so the two kinds of data expire
        // independently.
        cache.put(getUserId() + "_datacenterInfo", map, 30 * 60);
    }
}
