/*
 * Reads and updates management-console users in mc_user, with some changes mirrored to
 * mc_new_user. Lookups return a default (0, an empty string, false or null) when no user matches,
 * except getAdminId, which throws. setUserAsAdmin and updatePwd are static synchronized, so within
 * one JVM they run one at a time on the class lock. The password helpers store a salted encrypted
 * password with an expiry time, and the initial-password flag is set, cleared and queried
 * separately.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.entity.UserEntity;
import kd.bos.mc.utils.DateUtils;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class UserService {

    /**
     * These type codes are what getUserType returns; setUserAsAdmin also writes the admin code
     * into mc_new_user's usertype.
     */
    public final static int USER_TYPE_ADMIN = 7;

    public final static int USER_TYPE_GUEST = 2;

    public final static int USER_TYPE_NORMAL = 1;

    private static final Logger LOGGER = LoggerBuilder.getLogger(UserService.class);

    public static int getUserType(long userId) {
        String sql = "SELECT FISGUEST,FISADMIN FROM T_MC_USER WHERE FID = ?";
        Object[] params = new Object[] {userId};
        try {
            // The guest flag is tested first, so a user flagged as both guest and admin is
            // reported as USER_TYPE_GUEST.
            return DB.query(DBRoute.base, sql, params, r -> {
                if (r.next()) {
                    if (r.getBoolean("FISGUEST")) {
                        return USER_TYPE_GUEST;
                    }
                    if (r.getBoolean("FISADMIN")) {
                        return USER_TYPE_ADMIN;
                    }
                    return USER_TYPE_NORMAL;
                }
                // Zero means no user with this id; it is also returned after a query error, so
                // callers cannot tell the two apart.
                return 0;
            });
        } catch (Exception e) {
            LOGGER.error("UserService.isAdmin query error-> userId = {}", userId, e);
            return 0;
        }
    }

    public static String getPSD(long userId) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "password", new QFilter[] {
            new QFilter("id", "=", userId)
        });
        if (Objects.nonNull(object)) {
            // This is the stored value, which updatePwd writes in salted encrypted form.
            return object.getString("password");
        }
        // An empty string stands for a missing user.
        return "";
    }

    public static long getAdminId() {
        // Requires isadmin true and isguest false, and queryOne returns a single row, so only one
        // admin id is returned when several qualify.
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "id", new QFilter[] {
            new QFilter("isadmin", "=", Boolean.TRUE), new QFilter("isguest", "=", Boolean.FALSE)
        });
        if (Objects.nonNull(object)) {
            return object.getLong("id");
        }
        throw new KDException(new ErrorCode("MC_PERMIT", "don't exist admin user"), new Object[0]);
    }

    public static DynamicObject queryUser(long userId) {
        return QueryServiceHelper.queryOne("mc_user", EntityUtils.getAllFieldStr(UserEntity.class), new QFilter[] {
            new QFilter("id", "=", userId)
        });
    }

    public static List<Long> getUserIds() {
        List<Long> res = new ArrayList<>(16);
        // Reads every id with no filter; try-with-resources closes the DataSet even when iteration
        // fails.
        try (DataSet queryUserIds = QueryServiceHelper.queryDataSet("queryUserIds", "mc_user", "id", null, null)) {
            while (queryUserIds.hasNext()) {
                Row r = queryUserIds.next();
                res.add(r.getLong("id"));
            }
        }
        return res;
    }

    public static List<String> getNames(List<Long> userIds) {
        // Reads mc_new_user rather than mc_user. Ids with no row are skipped, so the list can be
        // shorter than userIds, and its order follows the query result.
        DynamicObjectCollection names =
            QueryServiceHelper.query("mc_new_user", "name", new QFilter[] {new QFilter("id", "in", userIds)});
        return names.stream().map(n -> n.getString("name")).collect(Collectors.toList());
    }

    public static DynamicObjectCollection getUserData(List<QFilter> qFilters, String orderBy, int start, int limit) {
        // With no sort given, admins are listed first; start and limit page the result.
        String order = StringUtils.isEmpty(orderBy) ? "isadmin desc " : orderBy;
        ORM orm = ORM.create();
        try (DataSet userData = orm.queryDataSet("queryUserData", "mc_user",
            EntityUtils.getAllFieldStr(UserEntity.class), qFilters.toArray(new QFilter[0]), order, start, limit)) {
            return orm.toPlainDynamicObjectCollection(userData);
        }
    }

    public static int getUserCount(List<QFilter> qFilters) {
        return ORM.create().count("queryUserCount", "mc_user", qFilters.toArray(new QFilter[0]));
    }

    public static int getAdminCount() {
        // Counts every user whose admin flag is set, regardless of the guest flag.
        return ORM.create().count("queryAdminCount", "mc_user", new QFilter[] {
            new QFilter("isadmin", "=", Boolean.TRUE)
        });
    }

    public static synchronized boolean setUserAsAdmin(long userId) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_user", EntityUtils.getAllFieldStr(UserEntity.class), new QFilter[] {
            new QFilter("id", "=", userId)
        });
        if (Objects.isNull(object)) {
            return false;
        }
        // The guest flag is cleared too, because getUserType tests it first and would otherwise
        // still report a guest.
        object.set("isadmin", Boolean.TRUE);
        object.set("isguest", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {
            object
        });
        DynamicObject secUser = BusinessDataServiceHelper.loadSingle("mc_new_user", "usertype", new QFilter[] {
            new QFilter("id", "=", userId)
        });
        // The mc_new_user row is updated only if one exists; the mc_user change is saved either
        // way.
        if (Objects.nonNull(secUser)) {
            secUser.set("usertype", USER_TYPE_ADMIN);
            SaveServiceHelper.save(new DynamicObject[] {
                secUser
            });
        }
        // Writes an operation log entry with the user's number and name after both saves.
        Tools.addLog("selectadmin",
            ResManager.loadKDString("设置管理员", "UserService_0", "bos-mc-core", new Object[0]),
            String.format(ResManager.loadKDString("设置用户为管理员，用户信息[用户名：%1$s，姓名：%2$s]。", "UserService_1", "bos-mc-core", new Object[0]), object.getString("number"), object.getString("name")));
        return true;
    }

    public static synchronized boolean updatePwd(long userId, String pwd) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(userId), "mc_user");
        if (Objects.isNull(object)) {
            LOGGER.error("update password error, userId {} is not exists", userId);
            return false;
        }

        // The plain password is never stored; each change also resets the expiry time from
        // DateUtils.getExpireTime.
        String encryptedPwd = PasswordEncryptUtil.getEncryptePasswordWithSalt(pwd);
        object.set("password", encryptedPwd);
        object.set("expiretime", DateUtils.getExpireTime());
        Object[] save = SaveServiceHelper.save(new DynamicObject[] {
            object
        });
        // Success means the save returned at least one saved entry.
        return save.length > 0;
    }

    public static boolean isExpiredPwd(long userId) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "expiretime", new QFilter[] {
            new QFilter("id", "=", userId)
        });
        if (Objects.nonNull(object)) {
            Date now = new Date();
            Date date = object.getDate("expiretime");
            // A user with no expiry time is treated as expired.
            if (Objects.isNull(date)) {
                return true;
            }
            return now.after(date);
        }
        // An unknown user is reported as not expired.
        return false;
    }

    public static Date getExpiredDate(long userId) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "expiretime", new QFilter[] {
            new QFilter("id", "=", userId)
        });
        if (Objects.nonNull(object)) {
            // May be null when the user exists but has no expiry time set.
            return object.getDate("expiretime");
        }
        return null;
    }

    public static boolean isInitialPwd(long userId) {
        DynamicObject object = QueryServiceHelper.queryOne("mc_user", "initialpwd", new QFilter[] {
            new QFilter("id", "=", userId)
        });
        if (Objects.nonNull(object)) {
            // Returns false for an unknown user.
            return object.getBoolean("initialpwd");
        }
        return false;
    }

    public static void setInitialPwdSign(long userId) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(userId), "mc_user");
        if (Objects.isNull(object)) {
            LOGGER.error("update password error, userId {} is not exists", userId);
            return;
        }

        // Missing users are logged and skipped above; otherwise the flag is saved at once.
        object.set("initialpwd", Boolean.TRUE);
        SaveServiceHelper.save(new DynamicObject[] {
            object
        });
    }

    public static void resetInitialPwdSign(long userId) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.valueOf(userId), "mc_user");
        if (Objects.isNull(object)) {
            LOGGER.error("update password error, userId {} is not exists", userId);
            return;
        }

        // Counterpart of setInitialPwdSign: clears the flag so isInitialPwd then returns false.
        object.set("initialpwd", Boolean.FALSE);
        SaveServiceHelper.save(new DynamicObject[] {
            object
        });
    }
}
