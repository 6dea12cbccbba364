/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ORM {
    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return OrmEngine.count(entityName, filters) > 0;
    }

    public int count(String algoKey, String entityName, QFilter[] filters) {
        return OrmEngine.count(entityName, filters);
    }

    /** Rows start (from 0) to start+limit-1 of the ordered result; limit 0 or less for all. */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int start, int limit) {
        return OrmEngine.queryDataSet(entityName, selectFields, filters, orderBys, start, limit);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet ds) {
        return OrmEngine.toPlain(ds);
    }
}
