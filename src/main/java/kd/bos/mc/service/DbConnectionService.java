package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Database connections (data sources) of the data centers.
 */
public class DbConnectionService {
    private static final String ENTITY = "mc_dbconnection_entity";

    private DbConnectionService() {
    }

    /** The connection record, or null when there is none with this id. */
    public static DynamicObject getDbConnection(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }
}
