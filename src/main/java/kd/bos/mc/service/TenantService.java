/*
 * Reads and writes tenant records in the mc_tenants entity and converts them to and from the
 * Tenant model, including its language entries and its configuration entry rows. Lookups go
 * through the ORM, the query helper, the business data helper (sometimes cached) or, in one case,
 * raw SQL on the base route. Writes load the stored row by tenant number, copy fields from a
 * Tenant and save. Deletion removes a tenant's data centers and their child rows in one new
 * transaction and audits the tenant's monitored fields. Other helpers map tenants to clusters,
 * data centers and names.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.mc.auditlog.MCAduitLog;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.data.DataApiService;
import kd.bos.mc.entity.TenantEntity;
import kd.bos.mc.license.LicenseSource;
import kd.bos.mc.mode.DataCenter;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.mc.utils.Tools;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

public class TenantService {

    private static final Logger LOGGER = LoggerBuilder.getLogger(TenantService.class);

    private static final String LANGUAGE_ENTRY = "languageentry";

    /**
     * Fields captured by the audit log when a tenant is deleted, including the language entry
     * columns and the entryentity1 key/value_tag columns written as entry.field paths.
     */
    private static final String[] monitorFields = new String[]{"billno", "name", "domainname", "timezone", "language",
            "licensesource", "joinimprovement", "synchronized", "signature", "prodinstcode", "cluster", "licensenum",
            "datacenternum", LANGUAGE_ENTRY + "." + "langnumber", LANGUAGE_ENTRY + "." + "langname",
            LANGUAGE_ENTRY + "." + "langid", LANGUAGE_ENTRY + "." + "isdefault", "entryentity1" + "." + "key",
            "entryentity1" + "." + "value_tag"};

    /**
     * 判断租户编码是否存在
     *
     * @param number 租户编码
     * @param existId 需排除的租户id
     * @return 是否存在
     */
    public static boolean isExistNumber(String number, Long existId) {
        // Builds the filter list so that the id exclusion can be added only when needed, for
        // example so an edit does not count the tenant's own number as a clash. existId is unboxed
        // for the comparison, so it must be non-null, and 0 means nothing is excluded.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("billno", "=", number));
        if (existId != 0) {
            qFilters.add(new QFilter("id", "!=", existId));
        }
        return ORM.create().exists("mc_tenants", qFilters.toArray(new QFilter[0]));
    }

    /**
     * 获取租户编码
     *
     * @param tenantId 租户id
     * @return 租户编码
     */
    public static String getNumber(long tenantId) {
        // Returns an empty string rather than null when no tenant has this id.
        DynamicObject data = QueryServiceHelper.queryOne("mc_tenants", "id,billno",
                new QFilter[] {new QFilter("id", "=", tenantId)});
        if (Objects.isNull(data)) {
            return StringUtils.getEmpty();
        }
        return data.getString("billno");
    }

    /**
     * 通过租户ID获取租户信息
     *
     * @param tenantId 租户id
     * @return 租户信息
     */
    public static Tenant getTenantByTenantID(Long tenantId) {
        return getTenant(new QFilter("id", "=", tenantId));
    }

    /**
     * 通过租户编码获取租户信息
     *
     * @param tenantNumber 租户编码
     * @return 租户信息
     */
    public static Tenant getTenantByTenantNumber(String tenantNumber) {
        return getTenant(new QFilter("billno", "=", tenantNumber));
    }

    private static Tenant getTenant(QFilter qFilter) {
        // Loads every field declared on TenantEntity, so the full row including the language
        // entries is available for the mapping below; yields null when nothing matches.
        DynamicObject data = get(qFilter);
        if (Objects.isNull(data)) {
            return null;
        }
        Tenant tenant = new Tenant();
        tenant.setId(data.getLong("id"));
        tenant.setBillNo(data.getString("billno"));
        tenant.setCluster(data.getDynamicObject("cluster"));
        tenant.setName(data.getString("name"));
        tenant.setDomainName(data.getString("domainname"));
        // Language entries are resolved into full Language objects, with names and numbers looked
        // up by id.
        tenant.setLanguage(getLanguageList(data.getDynamicObjectCollection(LANGUAGE_ENTRY)));
        tenant.setProdnstCode(data.getString("prodinstcode"));
        tenant.setSignature(data.getString("signature"));
        // The time zone is a reference, so only its id is kept on the Tenant; it becomes 0 when
        // the reference is empty.
        tenant.setTimeZone(getTimeZoneId(data.getDynamicObject("timezone")));
        tenant.setLicenseNum(data.getInt("licensenum"));
        tenant.setDatacenterNum(data.getInt("datacenternum"));
        tenant.setCreateDate(data.getDate("createtime"));
        tenant.setSynchronized(data.getBoolean("synchronized"));
        tenant.setJoinImprovement(data.getBoolean("joinimprovement"));
        tenant.setNewLicense(data.getBoolean("newlicense"));
        // The stored license source string is converted through LicenseSource.get.
        tenant.setLicenseSource(LicenseSource.get(data.getString("licensesource")));
        return tenant;
    }

    public static DynamicObject get(QFilter qFilter) {
        // Loads through the business data helper rather than the query helper, so reference fields
        // such as cluster and timezone come back as DynamicObjects.
        return BusinessDataServiceHelper.loadSingle("mc_tenants", EntityUtils.getAllFieldStr(TenantEntity.class),
                new QFilter[] {qFilter});
    }

    /**
     * 通过过滤器获取租户ID
     *
     * @param qFilter 过滤器
     * @return 租户ID
     */
    public static long getId(QFilter qFilter) {
        // Yields 0 when no row matches; if several match, only the single row queryOne returns is
        // used.
        DynamicObject data = QueryServiceHelper.queryOne("mc_tenants", "id", new QFilter[] {qFilter});
        if (Objects.isNull(data)) {
            return 0L;
        }
        return data.getLong("id");
    }

    /**
     * 通过租户number获取租户ID
     *
     * @param number 租户number
     * @return 租户ID
     */
    public static long getTenantIdByNumber(String number) {
        // Same 0-when-absent rule as getId, keyed on the tenant number.
        DynamicObject data = QueryServiceHelper.queryOne("mc_tenants", "id",
                new QFilter[] {new QFilter("billno", "=", number)});
        if (Objects.isNull(data)) {
            return 0L;
        }
        return data.getLong("id");
    }

    private static long getTimeZoneId(DynamicObject dynamicObject) {
        if (Objects.isNull(dynamicObject)) {
            return 0L;
        }
        return dynamicObject.getLong("id");
    }

    private static List<Language> getLanguageList(DynamicObjectCollection list) {
        // A missing entry collection yields an empty, mutable list instead of null.
        if (Objects.isNull(list)) {
            return new ArrayList<>();
        }
        // First pass copies id and default flag from each entry and collects the ids, so the
        // language details can be fetched in one call instead of one per entry.
        List<Language> returnList = new ArrayList<>(list.size());
        List<Long> idList = new ArrayList<>(list.size());
        for (DynamicObject languageObject : list) {
            Language language = new Language();
            language.setId(languageObject.getLong("langid"));
            language.setDefault(languageObject.getBoolean("isdefault"));
            idList.add(languageObject.getLong("langid"));
            returnList.add(language);
        }
        List<Language> tempLangList = LanguageService.getLangageListByIds(idList);
        // Second pass fills name, number and description by matching ids, a nested scan of entries
        // times fetched languages. An entry whose id is not returned keeps only its id and default
        // flag.
        for (Language returnLang : returnList) {
            for (Language tempLang : tempLangList) {
                if (returnLang.getId() == tempLang.getId()) {
                    returnLang.setDescription(tempLang.getDescription());
                    returnLang.setName(tempLang.getName());
                    returnLang.setNumber(tempLang.getNumber());
                }
            }
        }
        return returnList;
    }

    /**
     * 更新租户信息
     *
     * @param tenant 租户信息
     */
    public static void updateTenant(Tenant tenant) {
        // Upsert keyed on tenant number: the existing row is reused when found, otherwise a fresh
        // mc_tenants object is created.
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_tenants",
                EntityUtils.getAllFieldStr(TenantEntity.class), new QFilter[] {
                        new QFilter("billno", "=", tenant.getBillNo())});
        if (Objects.isNull(data)) {
            data = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        }
        // Every field is written unconditionally, so null or zero values on the Tenant replace
        // what was stored; update() below is the variant that skips empty values.
        data.set("billno", tenant.getBillNo());
        data.set("name", tenant.getName());
        data.set("domainname", tenant.getDomainName());
        data.set("cluster", tenant.getCluster());
        data.set("prodinstcode", tenant.getProdnstCode());
        data.set("signature", tenant.getSignature());
        // The stored time zone is a reference, so the id is turned back into its DynamicObject.
        data.set("timezone", TimeZoneService.getTimeZoneDynamic(tenant.getTimeZone()));
        data.set("datacenternum", tenant.getDatacenterNum());
        data.set("licensenum", tenant.getLicenseNum());
        data.set("licenseexpire", tenant.getExpireDate());
        data.set("newlicense", tenant.isNewLicense());
        data.set("modifytime", tenant.getModifyDate());
        data.set("createtime", tenant.getCreateDate());
        data.set("language", tenant.getLanguageID());
        // 增加语言分录保存
        setLanguageEntry(data, tenant.getLanguage());
        SaveServiceHelper.save(new DynamicObject[] {data});
    }

    /**
     * 租户信息更新
     *
     * @param tenant 租户信息
     */
    public static boolean update(Tenant tenant) {
        // Partial update: returns false for a null tenant or an unknown number, and otherwise
        // overwrites only the fields the caller supplied.
        if (Objects.isNull(tenant)) {
            return false;
        }
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_tenants",
                EntityUtils.getAllFieldStr(TenantEntity.class), new QFilter[] {
                        new QFilter("billno", "=", tenant.getBillNo())});
        if (Objects.isNull(data)) {
            return false;
        }
        // Empty strings, a null cluster and a time zone id of 0 all mean "leave unchanged".
        if (StringUtils.isNotEmpty(tenant.getName())) {
            data.set("name", tenant.getName());
        }
        if (StringUtils.isNotEmpty(tenant.getDomainName())) {
            data.set("domainname", tenant.getDomainName());
        }
        if (tenant.getCluster() != null) {
            data.set("cluster", tenant.getCluster());
        }
        if (StringUtils.isNotEmpty(tenant.getProdnstCode())) {
            data.set("prodinstcode", tenant.getProdnstCode());
        }
        if (tenant.getTimeZone() != 0) {
            data.set("timezone", TimeZoneService.getTimeZoneDynamic(tenant.getTimeZone()));
        }
        if (null != tenant.getLanguage() && tenant.getLanguage().size() > 0) {
            setLanguageEntry(data, tenant.getLanguage());
        }
        // modifytime is always written, even when no other field changed.
        data.set("modifytime", tenant.getModifyDate());
        // Uses update rather than save because the row is known to exist here.
        SaveServiceHelper.update(data);
        return true;
    }

    private static void setLanguageEntry(DynamicObject data, List<Language> languages) {
        // Replaces the whole entry collection in place: existing rows are cleared and each
        // language is added with seq counting from 0. For two languages the rows get seq 0 and 1.
        if (languages != null && languages.size() > 0) {
            DynamicObjectCollection coll = data.getDynamicObjectCollection(LANGUAGE_ENTRY);
            coll.clear();
            long seq = 0;
            for (Language language : languages) {
                DynamicObject entryObj = new DynamicObject(coll.getDynamicObjectType());
                entryObj.set("langnumber", language.getNumber());
                entryObj.set("langname", language.getName());
                entryObj.set("langid", language.getId());
                entryObj.set("isdefault", language.isDefault());
                entryObj.set("seq", seq);
                coll.add(entryObj);
                seq++;
            }
        }
    }

    /**
     * 参与产品改进向数一平台注册租户信息
     *
     * @param tenant 租户信息
     */
    public static void send2DataOne(Tenant tenant) {
        // Registers the tenant at most once: it is sent only when the tenant has joined the
        // improvement plan and is not yet marked synchronized.
        boolean joinImprovement = tenant.isJoinImprovement();
        boolean isSynchronized = tenant.isSynchronized();
        LOGGER.info(String.format(ResManager.loadKDString("参与产品改进计划：joinimprovement=%1$s,synchronized=%2$s", "TenantService_0",
                "bos-mc-core", new Object[] {}), joinImprovement, isSynchronized));
        if (joinImprovement && (!isSynchronized)) {
            DataApiService.sendTenant(tenant);
            // The flag is set on the passed object before it is persisted, because
            // updateSynchronized writes the object's current value; if sendTenant throws, neither
            // step happens and the flag stays false.
            tenant.setSynchronized(true);
            updateSynchronized(tenant);
        }
    }

    /**
     * 更新租户信息已同步标志位
     *
     * @param tenant 租户信息
     */
    public static void updateSynchronized(Tenant tenant) {
        // Loads only the synchronized field and stores it as "1" or "0"; a tenant number with no
        // row is silently ignored.
        DynamicObject data = BusinessDataServiceHelper.loadSingle("mc_tenants", "synchronized",
                new QFilter[] {new QFilter("billno", "=", tenant.getBillNo())});
        if (Objects.isNull(data)) {
            return;
        }
        data.set("synchronized", (tenant.isSynchronized() ? "1" : "0"));
        SaveServiceHelper.save(new DynamicObject[] {data});
    }

    /**
     * 删除租户信息
     *
     * @param tenantId 租户ID
     */
    public static void deleteTenantById(Long tenantId) {

        // A null id is a no-op.
        if (Objects.isNull(tenantId)) {
            return;
        }
        // All deletions run in a new transaction of their own, so a failure rolls back the whole
        // set without touching the caller's transaction.
        try (TXHandle h = TX.requiresNew()) {
            try {
                List<DataCenter> centerList = DataCenterService.getDataCenterListByTenantID(tenantId);
                if (!centerList.isEmpty()) {
                    // Child tables keyed by datacenterid (databases, company entities, versions)
                    // are removed before the data center rows themselves, using the ids of every
                    // data center owned by the tenant.
                    List<Long> centerIds = centerList.stream().map(DataCenter::getCenterId).collect(Collectors.toList());
                    DeleteServiceHelper.delete("mc_datacenter_db_entity",
                            new QFilter[] {new QFilter("datacenterid", "in", centerIds)});
                    DeleteServiceHelper.delete("mc_yzjcompany_entity",
                            new QFilter[] {new QFilter("datacenterid", "in", centerIds)});
                    DeleteServiceHelper.delete("mc_datacenter_versions",
                            new QFilter[] {new QFilter("datacenterid", "in", centerIds)});
                    DeleteServiceHelper.delete("mc_datacenter_entity",
                            new QFilter[] {new QFilter("id", "in", centerIds)});
                }
                // The tenant is read before its row is deleted, because the audit log needs the
                // values of monitorFields.
                DynamicObject tenant =
                        BusinessDataServiceHelper.loadSingleFromCache(tenantId, "mc_tenants");
                MCAduitLog.delOp(new DynamicObject[] {tenant}, monitorFields);
                DeleteServiceHelper.delete("mc_tenants", new QFilter[] {new QFilter("id", "=", tenantId)});

                Tools.addLog("mc_tenants", ResManager.loadKDString("删除租户", "TenantService_1", "bos-mc-core", new Object[] {}),
                        String.format(ResManager.loadKDString("删除租户%s成功", "TenantService_2", "bos-mc-core",
                                new Object[] {}), tenantId));
            } catch (Exception e) {
                // On failure the transaction is marked for rollback and a failure log entry is
                // written; errors while writing it are only logged, and the original exception is
                // then logged and rethrown.
                h.markRollback();
                try {
                    Tools.addLog("mc_tenants", ResManager.loadKDString("删除租户", "TenantService_1", "bos-mc-core",
                            new Object[] {}), String.format(ResManager.loadKDString("删除租户%s失败", "TenantService_3",
                            "bos-mc-core", new Object[] {}), tenantId));
                } catch (Exception ex) {
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(ex));
                }
                LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                throw e;
            }
        }
    }

    /**
     * 通过集群ID获取集群下所有租户ID
     *
     * @param clusterId 集群ID
     * @return 租户ID集合
     */
    public static List<Long> getTenantIds(Long clusterId) {
        // Wraps the single cluster id in an array for the multi-cluster query.
        return getTenantIds(new Long[] {clusterId});
    }

    /**
     * 通过集群ID获取集群下所有租户ID
     *
     * @param clusterIds 集群ID集合
     * @return 租户ID集合
     */
    public static List<Long> getTenantIds(Long[] clusterIds) {
        // Returns the ids of tenants whose cluster is in the given ids, in query order; an empty
        // result gives an empty list.
        DynamicObjectCollection col = QueryServiceHelper.query("mc_tenants", "id",
                new QFilter[] {new QFilter("cluster", "in", clusterIds)});
        return col.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * @param clusterId 集群ID
     * @return Map<租户id, 租户编码>
     */
    public static Map<Long, String> getTenantNum(Long clusterId) {
        // Builds a map from tenant id to number for one cluster; when there are no tenants the map
        // is empty, never null.
        Map<Long, String> res = new HashMap<>();
        DynamicObjectCollection col = QueryServiceHelper.query("mc_tenants", "id,billno",
                new QFilter[] {new QFilter("cluster", "=", clusterId)});
        if (!col.isEmpty()) {
            col.forEach(obj -> {
                res.put(obj.getLong("id"), obj.getString("billno"));
            });
        }
        return res;
    }

    public static String getTenantNumByTenantId(Long tenantId) {
        // Reads through the cache and takes the entry keyed by the given id from the returned map.
        Map<Object, DynamicObject> tenants = BusinessDataServiceHelper.loadFromCache("mc_tenants",
                "billno", new QFilter[] {new QFilter("id", "=", tenantId)});
        return tenants.get(tenantId).getString("billno");
    }

    public static Map<Object, DynamicObject> getTenantName(List<Long> tenantIds) {
        // Loads id, number, name and cluster through the cache, with the query ordered by cluster
        // descending; the result is keyed by tenant id.
        String selectFields = "id,billno,name,cluster";
        String orderByExpr = "cluster desc ";
        // load with order by
        return BusinessDataServiceHelper.loadFromCache("mc_tenants", selectFields,
                new QFilter[] {new QFilter("id", "in", tenantIds)}, orderByExpr);
    }

    public static List<String> _getTenantName(List<Long> tenantIds) {
        String selectFields = "name";
        // Returns only the names for the given ids, with no link back to which id each came from.
        return QueryServiceHelper.query("mc_tenants", selectFields,
                new QFilter[] {new QFilter("id", "in", tenantIds)}).stream()
                .map(o -> o.getString("name")).collect(Collectors.toList());
    }

    /**
     * 根据tenantNumber获取id和clusterId
     *
     * @param number 租户编码
     * @return DynamicObject
     */
    public static DynamicObject getIdAndClusterId(String number) {
        // Returns the raw row with id and cluster, or whatever queryOne gives when the number is
        // unknown.
        return QueryServiceHelper.queryOne("mc_tenants", "id,cluster",
                new QFilter[] {new QFilter("billno", "=", number)});
    }

    public static Long getClusterId(long tenantId) {
        DynamicObject obj = QueryServiceHelper.queryOne("mc_tenants", "id,cluster",
                new QFilter[] {new QFilter("id", "=", tenantId)});
        // null means the tenant does not exist; an existing tenant yields its cluster id.
        if (Objects.isNull(obj)) {
            return null;
        }
        return obj.getLong("cluster");
    }

    public static List<Long> getClusterIds(List<Long> tenantIds) {
        DynamicObjectCollection tenants = QueryServiceHelper.query("mc_tenants", "id,cluster",
                new QFilter[] {new QFilter("id", "in", tenantIds)});
        // Returns an immutable empty list when none of the ids match.
        if (tenants.isEmpty()) {
            return Collections.emptyList();
        }
        // Collects distinct cluster ids in first-seen order. For tenants with clusters 5, 7, 5 the
        // result is [5, 7]. contains is a linear scan, so the cost grows with the number of
        // tenants times the number of distinct clusters.
        List<Long> clusterIds = new ArrayList<>(tenantIds.size());
        for (DynamicObject tenant : tenants) {
            long clusterId = tenant.getLong("cluster");
            if (!clusterIds.contains(clusterId)) {
                clusterIds.add(clusterId);
            }
        }
        return clusterIds;
    }

    public static DynamicObject loadSingle(String tenantNumber, String selectField) {
        // Loads only the caller's chosen fields for one tenant number.
        return BusinessDataServiceHelper.loadSingle("mc_tenants", selectField, new QFilter[] {
                new QFilter("billno", "=", tenantNumber)});
    }

    public static DynamicObject[] loadTenantConf(Set<Long> tenantIds) {
        // Loads the number plus the key/value rows of entryentity1 for each tenant in the set.
        String selectedFields = "billno,entryentity1.key,entryentity1.value";
        return BusinessDataServiceHelper.load("mc_tenants", selectedFields, new QFilter[] {
                new QFilter("id", "in", tenantIds)});
    }

    public static DynamicObjectCollection loadTenantConfig(String tenantNum) {
        String selectedFields = "entryentity1.key,entryentity1.value";
        String tenantConfig = "entryentity1";
        DynamicObject object = BusinessDataServiceHelper.loadSingle("mc_tenants", selectedFields,
                new QFilter[] {new QFilter("billno", "=", tenantNum)});
        // Returns the tenant's key/value configuration entries, or a new empty collection when the
        // tenant or its entries are absent.
        if (!Objects.isNull(object) && !Objects.isNull(object.getDynamicObjectCollection(tenantConfig))) {
            return object.getDynamicObjectCollection(tenantConfig);
        }
        return new DynamicObjectCollection();
    }

    /**
     * @param dcIds 数据中心id设置
     * @return 通过数据中心ID获取租户ID
     */
    public static List<Long> getTenantIDsByDCIDs(Long[] dcIds) {
        // 读取数据中心所属租户
        DynamicObjectCollection datacenters = QueryServiceHelper.query("mc_datacenter_entity",
                "tenantid", new QFilter[] {new QFilter("id", "in", dcIds)});
        // Maps data center ids to their owning tenant ids; the list is not deduplicated, so two
        // data centers of one tenant yield that id twice.
        if (datacenters.isEmpty()) {
            return new ArrayList<>();
        }
        ArrayList<Long> tenantIds = new ArrayList<>();
        datacenters.forEach(dynamicObject -> tenantIds.add(dynamicObject.getLong("tenantid")));
        return tenantIds;
    }

    public static void addLanguage(long tenantId, List<String> langNumbs) {
        // Appends only the language numbers the tenant lacks and saves nothing when all are
        // present.
        DynamicObject tenant = get(new QFilter("id", "=", tenantId));
        DynamicObjectCollection langCollection = tenant.getDynamicObjectCollection(LANGUAGE_ENTRY);
        DynamicObjectType dt = langCollection.getDynamicObjectType();
        List<String> currentLang =
                langCollection.stream().map(o -> o.getString("langnumber")).collect(Collectors.toList());
        List<String> addLang = langNumbs.stream().filter(l -> !currentLang.contains(l)).collect(Collectors.toList());
        if (!addLang.isEmpty()) {
            DynamicObject[] langData = LanguageService.getIntLanguageByNumbers(addLang);
            // New rows continue numbering after the current count plus one: with two existing
            // entries, added languages get seq 3, 4 and so on. isdefault is not set on these rows.
            int seq = currentLang.size() + 1;
            for (DynamicObject langDatum : langData) {
                DynamicObject langEntity = new DynamicObject(dt);
                langEntity.set("langnumber", langDatum.getString("number"));
                langEntity.set("langname", langDatum.getString("name"));
                // langid is taken from the language row's id read as a string.
                langEntity.set("langid", langDatum.getString("id"));
                langEntity.set("seq", seq);
                langCollection.add(langEntity);
                seq++;
            }
            // The collection was changed in place; it is assigned back to the tenant before the
            // whole tenant is saved.
            tenant.set(LANGUAGE_ENTRY, langCollection);
            SaveServiceHelper.save(new DynamicObject[] {tenant});
        }
    }

    /**
     * 判断当前租户是否有启用的数据中心
     *
     * @param tenantId 租户ID
     * @return 是否有启用的数据中心
     */
    public static boolean checkTenantHasEnableDc(Object tenantId) {
        // True only when at least one data center of this tenant has enable equal to "1".
        QFilter filter = new QFilter("tenantid", "=", tenantId);
        filter.and("enable", "=", "1");
        return QueryServiceHelper.exists("mc_datacenter_entity", filter.toArray());
    }

    public static Map<String, String> listTenantName(long envId) {
        // Raw SQL on the base route that maps tenant number to tenant name for every tenant in the
        // cluster; a repeated number keeps the last name read.
        String sql = "SELECT FNUMBER, FNAME FROM T_MC_TENANTS WHERE FCLUSTERID = ? ;";
        return DB.query(DBRoute.base, sql, new Object[] {envId}, resultSet -> {
            Map<String, String> map = new HashMap<>(16);
            while (resultSet.next()) {
                map.put(resultSet.getString("FNUMBER"), resultSet.getString("FNAME"));
            }
            return map;
        });
    }

    public static Tenant getTenantByDcId(long dcId) {
        // Resolves the tenant that owns a data center, throwing with a separate message when the
        // data center is missing, is disabled, or points to a tenant that cannot be found.
        DynamicObject dataCenter = DataCenterService.getDataCenter(dcId);
        if (Objects.isNull(dataCenter)) {
            throw new RuntimeException(ResManager.loadKDString("数据中心不存在", "TenantService_4", "bos-mc-core", new Object[] {}));
        }
        if (!dataCenter.getBoolean("enable")) {
            throw new RuntimeException(ResManager.loadKDString("数据中心未启用", "TenantService_5", "bos-mc-core", new Object[] {}));
        }
        long tenantId = dataCenter.getLong("tenantid");
        Tenant tenant = getTenantByTenantID(tenantId);
        if (Objects.isNull(tenant)) {
            throw new RuntimeException(ResManager.loadKDString("租户配置信息不存在", "TenantService_6", "bos-mc-core", new Object[] {}));
        }
        return tenant;
    }

    public static void updateOpenApi(List<Long> ids, boolean openApi) {
        // Loads only id and openapi for the given tenants, sets the same flag on each and saves
        // them all in one call; unknown ids are simply absent from the result.
        DynamicObject[] tenants = BusinessDataServiceHelper.load("mc_tenants", "id,openapi",
                new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject tenant : tenants) {
            tenant.set("openapi", openApi);
        }
        SaveServiceHelper.save(tenants);
    }
}
