/*
 * Tests that ORM entities and raw SQL on the same tables see the same data. Saves, loads and
 * queries through the service helpers must match what DB.query and DB.execute read and write on
 * T_MC_TENANTS and related tables. Other tests check that a rolled-back requiresNew transaction
 * leaves nothing, and that filters work across references, entry rows and multi-valued fields.
 * Each test saves its own rows with distinct numbers.
 */
package kd.bos.mc.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The data-layer rules the jobs rest on: one mapping for ORM and raw SQL, and transactions. */
public class DataLayerTest {

    private static List<String> tenantsOfEnv(long envId) {
        // billno, name and cluster are stored as FNUMBER, FNAME and FCLUSTERID; each row is
        // returned as "number/name".
        return DB.query(DBRoute.base, "SELECT FNUMBER, FNAME FROM T_MC_TENANTS WHERE FCLUSTERID = ? ;", new Object[]{envId}, rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                out.add(rs.getString("FNUMBER") + "/" + rs.getString("FNAME"));
            }
            return out;
        });
    }

    @Test
    public void ormSavesWhatRawSqlReadsAndTheOtherWayRound() {
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        env.set("number", "env1");
        SaveServiceHelper.save(new DynamicObject[]{env});
        // The primary key is assigned during the save and is read back as a Long.
        long envId = (Long) env.getPkValue();

        DynamicObject tenant = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        tenant.set("billno", "t1");
        tenant.set("name", "Tenant one");
        tenant.set("cluster", envId);
        tenant.getDynamicObjectCollection("entryentity1").addNew().set("key", "k1");
        SaveServiceHelper.save(new DynamicObject[]{tenant});
        assertEquals(Arrays.asList("t1/Tenant one"), tenantsOfEnv(envId));

        // A raw UPDATE on the table is seen by the next ORM load, so no ORM cache stands between
        // them.
        DB.execute(DBRoute.base, "UPDATE T_MC_TENANTS SET FNAME = ? WHERE FNUMBER = ?", new Object[]{"renamed", "t1"});
        // The filter reaches through the cluster reference to its number. The "in" list may name
        // bills that do not exist (t2).
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle("mc_tenants", "id,name,cluster,entryentity1",
                new QFilter[]{new QFilter("cluster.number", "=", "env1").and("billno", "in", new String[]{"t1", "t2"})});
        assertEquals("renamed", loaded.getString("name"));
        assertEquals("env1", loaded.getDynamicObject("cluster").getString("number"));
        assertEquals("k1", loaded.getDynamicObjectCollection("entryentity1").get(0).getString("key"));

        // A flat query returns a reference as its id (a long), an aliased reference field under
        // the alias, and an entry field under its dotted name; with one entry row there is one
        // result row.
        DynamicObjectCollection rows = QueryServiceHelper.query("mc_tenants", "id, cluster, cluster.number as envnumber, entryentity1.key",
                new QFilter[]{new QFilter("id", "=", tenant.getPkValue()), new QFilter("billno", "!=", "x")});
        assertEquals(1, rows.size());
        assertEquals(envId, rows.get(0).getLong("cluster"));
        assertEquals("env1", rows.get(0).getString("envnumber"));
        assertEquals("k1", rows.get(0).getString("entryentity1.key"));
    }

    @Test
    public void rolledBackTransactionLeavesNothing() {
        DynamicObject env = BusinessDataServiceHelper.newDynamicObject("mc_environment_entity");
        env.set("number", "env2");
        SaveServiceHelper.save(new DynamicObject[]{env});
        long envId = (Long) env.getPkValue();
        // Inside the new transaction, raw SQL already sees the uncommitted ORM save. markRollback
        // makes the close undo it, so afterwards neither raw SQL nor the ORM finds the tenant.
        try (TXHandle tx = TX.requiresNew()) {
            DynamicObject t = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
            t.set("billno", "gone");
            t.set("cluster", env);
            SaveServiceHelper.save(new DynamicObject[]{t});
            assertEquals(1, tenantsOfEnv(envId).size());
            tx.markRollback();
        }
        assertTrue(tenantsOfEnv(envId).isEmpty());
        assertFalse(QueryServiceHelper.exists("mc_tenants", new QFilter[]{new QFilter("billno", "=", "gone")}));
        // Closing without markRollback commits, so the raw insert is visible to the ORM after the
        // block.
        try (TXHandle tx = TX.requiresNew()) {
            DB.execute(DBRoute.base, "INSERT INTO T_MC_TENANTS (FID, FNUMBER, FCLUSTERID) VALUES (?, ?, ?)", new Object[]{DB.genLongId("t"), "kept", envId});
        }
        assertEquals("kept", QueryServiceHelper.queryOne("mc_tenants", "billno", new QFilter[]{new QFilter("cluster", "=", envId)}).getString("billno"));
        // queryOne returns null when no row matches.
        assertNull(QueryServiceHelper.queryOne("mc_tenants", "billno", new QFilter[]{new QFilter("cluster", "=", -1L)}));
    }

    @Test
    public void filtersJoinsAndMultiValuedFields() {
        DynamicObject t1 = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        t1.set("billno", "alpha");
        DynamicObject t2 = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        t2.set("billno", "beta");
        SaveServiceHelper.save(new DynamicObject[]{t1, t2});
        DynamicObject db = BusinessDataServiceHelper.newDynamicObject("mc_vector_db_entity");
        db.set("name", "vdb");
        // "tenants" is a multi-valued reference, and each of its rows points to a tenant through
        // fbasedataid.
        db.getDynamicObjectCollection("tenants").addNew().set("fbasedataid", t2);
        SaveServiceHelper.save(new DynamicObject[]{db});

        // Filtering through the multi-valued field finds the entity only for a tenant it actually
        // holds; for t1 the load returns null.
        DynamicObject found = BusinessDataServiceHelper.loadSingle("mc_vector_db_entity", "id,tenants",
                new QFilter[]{new QFilter("tenants.fbasedataid", "=", t2.getPkValue())});
        assertEquals("beta", found.getDynamicObjectCollection("tenants").get(0).getDynamicObject("fbasedataid").getString("billno"));
        assertNull(BusinessDataServiceHelper.loadSingle("mc_vector_db_entity", "id",
                new QFilter[]{new QFilter("tenants.fbasedataid", "=", t1.getPkValue())}));

        QFilter alphaOrBeta = new QFilter("billno", "like", "al%").or(new QFilter("billno", "=", "beta"));
        // The filters in an array are combined with AND; here the OR filter matches both tenants
        // and the id list keeps the query to this test's rows.
        QFilter[] both = {alphaOrBeta, new QFilter("id", "in", Arrays.asList(t1.getPkValue(), t2.getPkValue()))};
        assertEquals(2, QueryServiceHelper.query("mc_tenants", "id", both).size());
        // An "in" with an empty array matches nothing rather than failing.
        assertEquals(0, QueryServiceHelper.query("mc_tenants", "id", new QFilter[]{new QFilter("id", "in", new Long[0])}).size());
        assertEquals(1, QueryServiceHelper.query("mc_tenants", "id", new QFilter[]{both[1], new QFilter("billno", "!=", "alpha")}).size());

        // Deleting the entity also removes its multi-valued rows in T_MC_VECTOR_DB_TENANTS. The -1
        // from the lambda would mean the count returned no row at all.
        DeleteServiceHelper.delete("mc_vector_db_entity", new QFilter[]{new QFilter("id", "=", db.getPkValue())});
        assertEquals(0, (int) DB.query(DBRoute.base, "SELECT COUNT(*) FROM T_MC_VECTOR_DB_TENANTS WHERE FID = ?",
                new Object[]{db.getPkValue()}, rs -> rs.next() ? rs.getInt(1) : -1));
    }
}
