/*
 * Re-encrypts stored ciphertext under a new encrypter and writes it back. It covers environments,
 * machines, database connections, common and self configuration records, and several ZooKeeper
 * nodes. The encrypter class is loaded by name, and its encode and isEncrypted methods are called
 * by reflection. convert runs the update steps in a fixed order inside one new transaction. They
 * share the summary list and running count, and getExecutedResult is only filled after convert
 * succeeds. Values not recognised as ciphertext are left untouched, and values already in the new
 * format are not encrypted twice.
 */
package kd.bos.mc.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.encrypt.Encrypter;
import kd.bos.encrypt.Encrypters;
import kd.bos.encrypt.impl.PrefixConstant;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.utils.zookeeper.BaseZookeeperSender;
import kd.bos.mc.utils.zookeeper.SelfZookeeperSender;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * KMS密文数据转换帮助类
 * 如果后期新增的配置点与密文数据相关，也要同步添加
 */
public class KmsDataConvertHelper {

    /**
     * Instance of the target encrypter, created once by the constructor and used as the receiver
     * for both reflected methods.
     */
    private Encrypter enc;

    private Method encodeMethod;

    private Method isEncryptedMethod;

    /**
     * Optional expected value of the custom encrypt system property; null or empty skips the check
     * in convert.
     */
    private String customConfig;

    /**
     * Running total of converted items, added to by each update step except updateSelfConf.
     */
    private int executedCount = 0;

    /**
     * One summary line per step, joined by newlines into executedResult at the end of convert.
     */
    private List<String> singleResults = new ArrayList<>();

    /**
     * 执行结果
     */
    private String executedResult;

    /**
     * Data each ZooKeeper node held before this run's updateZk wrote it, put back when convert
     * fails.
     */
    private final Map<String, String> zkOldData = new LinkedHashMap<>();

    /**
     * KMS密文前缀列表
     */
    private static final List<String> PREFIXES = new ArrayList<>();

    /**
     * 租户自身存储的密文配置属性
     */
    private static final String CONF_PROP_TENANT_DATA = "mc.tenant.%s.data";

    private static final String CONF_PROP_REDIS = "redis.properties";

    /**
     * Redis连接相关的变量
     */
    private static final String CONF_VAR_REDIS_SESSION = "redis.serversForSession.ip_port";

    private static final String CONF_VAR_REDIS_CACHE = "redis.serversForCache.ip_port";

    private static final String CONF_VAR_MQ_PSD = "mq.server.password";

    private static final String CONF_CUSTOM_ENCRYPT_CONFIG = "kd.bos.encrypt.CustEncryptConfig";

    private static final String SELF_CONF_REDIS = "redisurl";

    /**
     * Both keys are loaded by updateSelfConf; only SELF_CONF_REDIS is treated as a URL, and every
     * other key is treated as whole ciphertext.
     */
    private static final String[] SELF_CONF_KEYS = {"redisurl", "mqpassword"};

    private static final Logger LOGGER = LoggerBuilder.getLogger(KmsDataConvertHelper.class);

    static {
        // Fills PREFIXES from the static fields of PrefixConstant, in reflection order, so
        // getNewUrlData tries them in that order.
        try {
            Field[] fields = PrefixConstant.class.getDeclaredFields();
            for (Field field : fields) {
                // The argument to get is ignored for static fields; a field that is not a String
                // throws ClassCastException and stops the loop.
                String prefix = (String) field.get(field.getName());
                PREFIXES.add(prefix);
            }
        } catch (Exception e) {
            // The failure is only logged, so the class still loads with a partial or empty prefix
            // list, and getNewUrlData then returns its input unchanged.
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            LOGGER.error(ResManager.loadKDString("密文前缀加载失败", "KmsDataConvertHelper_0", "bos-mc-core", new Object[0]));
        }
    }

    /**
     * 以对象信息初始化KMS密文数据转换
     *
     * @param kmsImpl KMS实现类名
     */
    public KmsDataConvertHelper(String kmsImpl) throws Exception {
        // kmsImpl must name a class with a public no-argument constructor that implements
        // Encrypter; any lookup or creation failure propagates to the caller.
        Class<?> cz = Class.forName(kmsImpl);
        this.enc = (Encrypter) cz.newInstance();
        Class<?> superclass = cz.getSuperclass();
        // getDeclaredMethod looks only at the direct superclass, so encode and isEncrypted must be
        // declared there, each taking one String.
        this.encodeMethod = superclass.getDeclaredMethod("encode", String.class);
        this.isEncryptedMethod = superclass.getDeclaredMethod("isEncrypted", String.class);
    }

    /**
     * 设置自定义加解密参数，转换前与系统变量中的值比对
     */
    public void setCustomConfig(String customConfig) {
        this.customConfig = customConfig;
    }

    /**
     * 获取执行结果
     *
     * @return String
     */
    public String getExecutedResult() {
        return this.executedResult;
    }

    /**
     * KMS数据转换
     */
    public void convert() throws Exception {
        // 对比内存中的自定义加解密配置信息与操作指定转换的配置信息
        if (StringUtils.isNotEmpty(this.customConfig) &&
                !this.customConfig.equals(System.getProperty(CONF_CUSTOM_ENCRYPT_CONFIG))) {
            // Conversion is refused when a custom config was given and differs from the running
            // JVM's property, because decoding relies on the current configuration.
            throw new Exception(ResManager.loadKDString("自定义加解密参数与系统变量中的值不一致，无法进行数据还原",
                    "KmsDataConvertHelper_1", "bos-mc-core", new Object[0]));
        }
        // Only the nodes this run writes are put back if it fails.
        this.zkOldData.clear();
        // 开启事务
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 集群管理
                updateEnvironment();
                // 机器管理
                updateMachine();
                // 数据库管理
                updateDbConnection();
                // 公共配置，仅对标记为密文的配置项进行转换
                updateCommonConf();
                // 自身配置
                updateSelfConf();
                // 自身ZooKeeper配置
                updateZk();
            } catch (Exception e) {
                // Any failing step marks the whole transaction for rollback, so database saves
                // from earlier steps are not committed.
                tx.markRollback();
                throw e;
            }
        } catch (Exception e) {
            // The database saves are rolled back, so the ZooKeeper nodes already written get
            // their old data back too.
            for (Map.Entry<String, String> node : this.zkOldData.entrySet()) {
                try {
                    SelfZookeeperSender.getInstance().setData(node.getKey(), node.getValue());
                } catch (Exception restore) {
                    e.addSuppressed(restore);
                }
            }
            throw e;
        }
        // Appended only when every step succeeded, because an exception leaves the method before
        // this point.
        this.singleResults.add(String.format(
                ResManager.loadKDString("执行总数：%s", "KmsDataConvertHelper_2", "bos-mc-core", new Object[0]),
                this.executedCount));
        this.executedResult = String.join("\n", this.singleResults);
    }

    /**
     * 转换集群环境密文
     */
    private void updateEnvironment() throws Exception {
        // Loads every environment with no filter; the count below is the number of environments,
        // not the number of entry rows.
        DynamicObject[] ens =
                BusinessDataServiceHelper.load("mc_environment_entity", "zkpassword,entryentity.value,entryentity.value_tag,entryentity.isencrypt", null);
        // 遍历修改密码
        for (DynamicObject en : ens) {
            // 主表密码字段
            String psd = en.getString("zkpassword");
            // The main password is converted only when non-empty; empty values are kept as they
            // are.
            if (StringUtils.isNotEmpty(psd)) {
                en.set("zkpassword", getNewEncryptData(psd));
            }
            DynamicObjectCollection cfs = en.getDynamicObjectCollection("entryentity");
            for (DynamicObject cf : cfs) {
                boolean isEncrypt = cf.getBoolean("isencrypt");
                String val = cf.getString("value");
                // Rows flagged isencrypt hold a whole ciphertext, while other rows may embed
                // ciphertext inside a larger string such as a connection URL.
                String encryptData = (isEncrypt) ? getNewEncryptData(val) : getNewUrlData(val);
                cf.set("value", encryptData);
                String tagName = "value_tag";
                String tag = cf.getString(tagName);
                String encryptTag = (isEncrypt) ? getNewEncryptData(tag) : getNewUrlData(tag);
                cf.set(tagName, encryptTag);
            }
        }
        SaveServiceHelper.save(ens);
        int size = ens.length;
        LOGGER.info(String.format(
                ResManager.loadKDString("集群管理=>数据转换完成，转换数：%s", "KmsDataConvertHelper_3", "bos-mc-core", new Object[0]), size));
        this.singleResults.add(String.format(
                ResManager.loadKDString("集群管理：%s", "KmsDataConvertHelper_4", "bos-mc-core", new Object[0]), size));
        this.executedCount += size;
    }

    /**
     * 转换集群机器密文
     */
    private void updateMachine() throws Exception {
        // Only machines with a login password are loaded; the private key is converted only when
        // it is non-empty.
        DynamicObject[] machines = BusinessDataServiceHelper.load("mc_machine_entity",
                "loginpassword,privatekey_tag", new QFilter[]{new QFilter("loginpassword", "is not null", null)});
        // 修改密码
        for (DynamicObject mac : machines) {
            String psd = mac.getString("loginpassword");
            mac.set("loginpassword", getNewEncryptData(psd));
            String pri = mac.getString("privatekey_tag");
            if (StringUtils.isNotEmpty(pri)) {
                mac.set("privatekey_tag", getNewEncryptData(pri));
            }
        }
        SaveServiceHelper.save(machines);
        int size = machines.length;
        LOGGER.info(String.format(
                ResManager.loadKDString("机器管理=>数据转换完成，转换数：%s", "KmsDataConvertHelper_5", "bos-mc-core", new Object[0]), size));
        this.singleResults.add(String.format(
                ResManager.loadKDString("机器管理：%s", "KmsDataConvertHelper_6", "bos-mc-core", new Object[0]), size));
        this.executedCount += size;
    }

    /**
     * 转换数据库连接密文
     */
    private void updateDbConnection() throws Exception {
        DynamicObject[] dbs = BusinessDataServiceHelper.load("mc_dbconnection_entity",
                "password", new QFilter[]{new QFilter("password", "is not null", null)});
        // 修改密码
        for (DynamicObject db : dbs) {
            String psd = db.getString("password");
            db.set("password", getNewEncryptData(psd));
        }
        SaveServiceHelper.save(dbs);
        int size = dbs.length;
        LOGGER.info(String.format(
                ResManager.loadKDString("数据库管理=>数据转换完成，转换数：%s", "KmsDataConvertHelper_7", "bos-mc-core", new Object[0]), size));
        this.singleResults.add(String.format(
                ResManager.loadKDString("数据库管理：%s", "KmsDataConvertHelper_8", "bos-mc-core", new Object[0]), size));
        this.executedCount += size;
    }

    /**
     * 转换公共配置密文
     */
    private void updateCommonConf() throws Exception {
        // Only rows flagged isencrypt = "1" with a value are touched; plain common settings are
        // never loaded.
        DynamicObject[] cfs = BusinessDataServiceHelper.load("common_conf_entity",
                "value", new QFilter[]{new QFilter("isencrypt", "=", "1"), new QFilter("value", "is not null", null)});
        // 修改值
        for (DynamicObject cnf : cfs) {
            String val = cnf.getString("value");
            cnf.set("value", getNewEncryptData(val));
        }
        SaveServiceHelper.save(cfs);
        int size = cfs.length;
        LOGGER.info(String.format(
                ResManager.loadKDString("公共配置=>数据转换完成，转换数：%s", "KmsDataConvertHelper_9", "bos-mc-core", new Object[0]), size));
        this.singleResults.add(String.format(
                ResManager.loadKDString("公共配置：%s", "KmsDataConvertHelper_10", "bos-mc-core", new Object[0]), size));
        this.executedCount += size;
    }

    /**
     * 自身配置项目
     */
    private void updateSelfConf() throws Exception {
        DynamicObject[] cfs = BusinessDataServiceHelper.load("mc_selfconf_entity",
                "key,value", new QFilter[]{new QFilter("key", "in", SELF_CONF_KEYS)});
        // 修改密码
        for (DynamicObject cnf : cfs) {
            String key = cnf.getString("key");
            String val = cnf.getString("value");
            // The redis URL can carry ciphertext after plain host text, so only the prefixed tail
            // is converted; the MQ password is whole ciphertext.
            if (SELF_CONF_REDIS.equals(key)) {
                cnf.set("value", getNewUrlData(val));
            } else {
                cnf.set("value", getNewEncryptData(val));
            }
        }
        SaveServiceHelper.save(cfs);
        // This step only logs its count; it adds nothing to singleResults or executedCount.
        int size = cfs.length;
        LOGGER.info(String.format(
                ResManager.loadKDString("自身配置=>数据转换完成，转换数：%s", "KmsDataConvertHelper_11", "bos-mc-core", new Object[0]), size));
    }

    /**
     * 获取转换自身保存在ZooKeeper中的密文数据
     */
    private void updateZk() throws Exception {
        BaseZookeeperSender zookeeperSender = SelfZookeeperSender.getInstance();
        String tenantCode = RequestContext.get().getTenantId();
        int size = 0;
        // The tenant data node path is the common property path plus the tenant id inserted into
        // CONF_PROP_TENANT_DATA.
        String zkKey = String.format("%s%s", zookeeperSender.getCommonPropPath(), String.format(CONF_PROP_TENANT_DATA, tenantCode));
        String zkData = zookeeperSender.getData(zkKey);
        // getNewTenantData throws on empty data, so a missing tenant node fails the whole
        // conversion.
        zookeeperSender.setData(zkKey, getNewTenantData(zkData));
        this.zkOldData.put(zkKey, zkData);
        size++;
        // Redis及MQ相关数据修复start
        zkKey = String.format("%s%s",
                zookeeperSender.getCommonPropPath(),
                CONF_PROP_REDIS);
        zkData = zookeeperSender.getData(zkKey);
        // The redis properties node is converted line by line, and empty content throws.
        zookeeperSender.setData(zkKey, getNewRedisData(zkData));
        this.zkOldData.put(zkKey, zkData);
        size++;
        zkKey = String.format("%s%s",
                zookeeperSender.getCommonVarPath(),
                CONF_VAR_REDIS_SESSION);
        zkData = zookeeperSender.getData(zkKey);
        // Redis session and cache server variables may contain embedded ciphertext, so only their
        // prefixed tails are re-encrypted.
        zookeeperSender.setData(zkKey, getNewUrlData(zkData));
        this.zkOldData.put(zkKey, zkData);
        size++;
        zkKey = String.format("%s%s",
                zookeeperSender.getCommonVarPath(),
                CONF_VAR_REDIS_CACHE);
        zkData = zookeeperSender.getData(zkKey);
        zookeeperSender.setData(zkKey, getNewUrlData(zkData));
        this.zkOldData.put(zkKey, zkData);
        size++;
        zkKey = String.format("%s%s",
                zookeeperSender.getCommonVarPath(),
                CONF_VAR_MQ_PSD);
        zkData = zookeeperSender.getData(zkKey);
        zookeeperSender.setData(zkKey, getNewEncryptData(zkData));
        this.zkOldData.put(zkKey, zkData);
        // size always ends at 5 here, one for each node written, because any failure throws before
        // the count is used.
        size++;
        // Redis及MQ相关数据修复end
        LOGGER.info(String.format(
                ResManager.loadKDString("自身ZooKeeper=>数据转换完成，转换数：%s", "KmsDataConvertHelper_12", "bos-mc-core", new Object[0]), size));
        this.singleResults.add(String.format(
                ResManager.loadKDString("自身ZooKeeper：%s", "KmsDataConvertHelper_13", "bos-mc-core", new Object[0]), size));
        this.executedCount += size;
    }

    /**
     * 处理连接字符串中的密文数据
     *
     * @param src url数据源
     */
    private String getNewUrlData(String src) throws Exception {
        // An empty or null value holds no ciphertext and is returned as it is.
        if (StringUtils.isEmpty(src)) {
            return src;
        }
        // Uses the first prefix in PREFIXES order that occurs anywhere in src. For example, a
        // match at index 12 keeps characters 0 to 11 and re-encrypts everything from index 12 to
        // the end.
        for (String prefix : PREFIXES) {
            int idx = src.indexOf(prefix);
            if (idx == -1) {
                continue;
            }
            return src.substring(0, idx) + getNewEncryptData(src.substring(idx));
        }
        // Reached when no prefix occurs, or when PREFIXES is empty; the input is returned
        // unchanged.
        return src;
    }

    /**
     * 处理Redis连接数据
     *
     * @param src redis数据源
     */
    private String getNewRedisData(String src) throws Exception {
        if (StringUtils.isEmpty(src)) {
            throw new Exception(ResManager.loadKDString("无法获取MC自身Redis连接信息",
                    "KmsDataConvertHelper_14", "bos-mc-core", new Object[0]));
        }
        // String.split drops trailing empty strings, so a trailing newline is not kept in the
        // rejoined result.
        String[] params = src.split("\n");
        List<String> rs = new ArrayList<>(params.length);
        for (String s : params) {
            rs.add(getNewUrlData(s));
        }
        return String.join("\n", rs);
    }

    /**
     * 处理MC自身租户数据中的密码
     *
     * @param src 租户数据源
     */
    private String getNewTenantData(String src) throws Exception {
        if (StringUtils.isEmpty(src)) {
            throw new Exception(ResManager.loadKDString("无法获取MC自身租户信息",
                    "KmsDataConvertHelper_15", "bos-mc-core", new Object[0]));
        }
        // Expects a JSON array of objects; an element that is not an object fails the cast below.
        JSONArray dcs = JSONArray.parseArray(src);
        for (Object o : dcs) {
            JSONObject dc = (JSONObject) o;
            // 中心实例密码
            if (Objects.nonNull(dc.get("instancelist"))) {
                JSONArray instances = dc.getJSONArray("instancelist");
                for (Object i : instances) {
                    JSONObject ins = (JSONObject) i;
                    // Instances without a dbpassword are skipped; only dbpassword in instancelist
                    // and passwd in esloginfo are changed.
                    if (Objects.isNull(ins.get("dbpassword"))) {
                        continue;
                    }
                    String psd = ins.getString("dbpassword");
                    ins.put("dbpassword", getNewEncryptData(psd));
                }
            }
            // ES服务器密码
            if (Objects.nonNull(dc.get("esloginfo"))) {
                JSONArray esList = dc.getJSONArray("esloginfo");
                for (Object e : esList) {
                    JSONObject es = (JSONObject) e;
                    if (Objects.isNull(es.get("passwd"))) {
                        continue;
                    }
                    String psd = es.getString("passwd");
                    es.put("passwd", getNewEncryptData(psd));
                }
            }
        }
        // The whole array is serialised again, including every untouched field.
        return dcs.toJSONString();
    }

    /**
     * 从一个存量密文中，获取对应新密钥加密的密文数据
     *
     * @param src 原存量密文（使用旧密钥加密）
     */
    private String getNewEncryptData(String src) throws Exception {
        try {
            // Input that the current Encrypters does not recognise as ciphertext is treated as
            // plain and returned unchanged.
            if (!Encrypters.isEncrypted(src)) {
                return src;
            }
            // Decodes with the currently configured encryption, then hands the plain text to
            // encode for the new encrypter.
            return encode(Encrypters.decode(src));
        } catch (Exception e) {
            // Every failure inside, including decode errors, is replaced by one exception whose
            // message holds the source value.
            throw new Exception(String.format(ResManager.loadKDString("获取新加密数据失败，数据源为[%s]",
                    "KmsDataConvertHelper_16", "bos-mc-core", new Object[0]), src));
        }
    }

    /**
     * 如果新加密数据已经为加密，则不在加密，返回原源
     *
     * @param data 明文字符串
     */
    private String encode(String data) throws Exception {
        // Both checks stop double encryption, so running convert a second time leaves already
        // converted values unchanged.
        if (Encrypters.isEncrypted(data)) {
            return data;
        }
        if ((Boolean) this.isEncryptedMethod.invoke(this.enc, data)) {
            return data;
        }
        // The reflected encode is invoked on the new encrypter instance, and its result is cast to
        // String.
        return (String) this.encodeMethod.invoke(this.enc, data);
    }
}
