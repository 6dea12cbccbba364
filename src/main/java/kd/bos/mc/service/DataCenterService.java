package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Data centers.
 */
public class DataCenterService {
    private DataCenterService() {
    }

    /**
     * The data center with its database instances, or null when there is none with this id. Each
     * row of mc_datacenter_db_entity is one database key (number) in an instance (dbname) of a
     * data source (dbconnectionid); the rows of one instance make one DataBase.
     */
    public static DataCenter getDataCenterById(long dcId) {
        if (BusinessDataServiceHelper.loadSingle(dcId, "mc_datacenter_entity") == null) {
            return null;
        }
        Map<String, DataBase> dbs = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mc_datacenter_db_entity", "dbconnectionid,dbname,number",
                new QFilter[]{new QFilter("datacenterid", "=", dcId)}, "id")) {
            long dbId = row.getLong("dbconnectionid");
            String instance = row.getString("dbname");
            dbs.computeIfAbsent(dbId + "/" + instance, k -> new DataBase(dbId, instance, instance, new ArrayList<>()))
                    .getIds().add(row.getString("number"));
        }
        return new DataCenter(dcId, new ArrayList<>(dbs.values()));
    }

    public static DynamicObject getDataCenter(long dcId) {
        return BusinessDataServiceHelper.loadSingle("mc_datacenter_entity", "id,number,name,tenantid,enable",
                new QFilter[] {new QFilter("id", "=", dcId)});
    }

    public static DynamicObjectCollection getDataCenterBaseInfo(long tenantId) {
        return QueryServiceHelper.query("mc_datacenter_entity", "id,number,name,enable",
                new QFilter[] {new QFilter("tenantid", "=", tenantId)}, "id");
    }

    public static List<Long> getDataCenterIds(long tenantId) {
        return getDataCenterBaseInfo(tenantId).stream().map(dc -> dc.getLong("id")).collect(Collectors.toList());
    }

    public static List<DataCenter> getDataCenterListByTenantID(Long tenantId) {
        List<DataCenter> list = new ArrayList<>();
        for (Long dcId : getDataCenterIds(tenantId)) {
            list.add(getDataCenterById(dcId));
        }
        return list;
    }

    /**
     * The number of the tenant that owns the data center; empty for an unknown data center.
     */
    public static String getTenantNumByDCId(long dcId) {
        DynamicObject dc = getDataCenter(dcId);
        if (Objects.isNull(dc)) {
            return StringUtils.getEmpty();
        }
        DynamicObject tenant = QueryServiceHelper.queryOne("mc_tenants", "billno",
                new QFilter[] {new QFilter("id", "=", dc.getLong("tenantid"))});
        return Objects.isNull(tenant) ? StringUtils.getEmpty() : tenant.getString("billno");
    }

    /**
     * Groups comma separated data center ids by the number of the tenant that owns them.
     */
    public static Map<String, Set<Long>> sortDCIds(String dcIds) {
        Map<String, Set<Long>> map = new HashMap<>();
        for (String id : dcIds.split(",")) {
            if (StringUtils.isEmpty(id.trim())) {
                continue;
            }
            long dcId = Long.parseLong(id.trim());
            map.computeIfAbsent(getTenantNumByDCId(dcId), k -> new HashSet<>()).add(dcId);
        }
        return map;
    }
}
