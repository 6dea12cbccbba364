package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.DataBase;
import kd.bos.mc.mode.DataCenter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Data centers (small version by the db helper: only what the database tools call; the lead's
 * version replaces it).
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
        List<DataBase> list = new ArrayList<>(dbs.values());
        return new DataCenter(dcId, list);
    }
}
