/*
 * Loads vector database entries of mc_vector_db_entity by id, by a list of ids or by an assigned
 * tenant, and collects the tenant ids assigned to every entry except one.
 */
package kd.bos.mc.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mc.entity.VectorDbEntity;
import kd.bos.mc.utils.EntityUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 向量库服务
 */
public class VectorDbService {

    public static DynamicObject get(long id){
        return BusinessDataServiceHelper.loadSingle("mc_vector_db_entity", EntityUtils.getAllFieldStr(VectorDbEntity.class), new QFilter[]{new QFilter("id","=",id)});
    }

    public static DynamicObject[] get4Save(List<Long> ids){
        // An empty id list returns an empty array at once, with no query built.
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("mc_vector_db_entity", EntityUtils.getAllFieldStr(VectorDbEntity.class), new QFilter[]{new QFilter("id","in",ids)});
    }

    public static DynamicObject get4Deploy(long tenantId){
        // Matches the entry whose tenants collection holds this tenant id; queryOne-style loading
        // returns a single entry.
        return BusinessDataServiceHelper.loadSingle("mc_vector_db_entity", EntityUtils.getAllFieldStr(VectorDbEntity.class), new QFilter[]{new QFilter("tenants.fbasedataid","=", tenantId)});
    }

    public static List<Long> getOtherDistributedTenantIds(long currentId) {
        DynamicObject[] dbs = BusinessDataServiceHelper.load("mc_vector_db_entity", "id,tenants", new QFilter[]{
                new QFilter("id","!=", currentId)
        });
        List<Long> ids = new ArrayList<>(dbs.length);
        for (DynamicObject db : dbs) {
            DynamicObjectCollection tenants = db.getDynamicObjectCollection("tenants");
            for (DynamicObject tenant : tenants) {
                // Each tenant row refers to base data whose primary key is read as a Long; a
                // tenant on several other entries is added once per entry.
                ids.add((Long) tenant.getDynamicObject("fbasedataid").getPkValue());
            }
        }
        return ids;
    }
}
