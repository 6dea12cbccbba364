/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.OrmEngine;
import kd.bos.orm.query.QFilter;

/** Plain rows of selected field paths; a reference field alone gives its id. */
public class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return OrmEngine.toPlain(OrmEngine.queryDataSet(entityName, selectFields, filters, orderBys, 0, -1));
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return OrmEngine.toPlain(OrmEngine.queryDataSet(entityName, selectFields, filters, orderBys, 0, top));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return OrmEngine.queryDataSet(entityName, selectFields, filters, orderBys, 0, -1);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return OrmEngine.count(entityName, filters) > 0;
    }

}
