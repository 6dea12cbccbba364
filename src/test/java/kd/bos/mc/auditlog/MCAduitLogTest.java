/*
 * Tests that MCAduitLog writes one mc_audit_log row per real change of a tenant, and none for an
 * unchanged or id-less object. Each row records the operation, a +/- mark, the bill number, the
 * changed fields, a "field: old -> new" content, the entity name and the current user. An added
 * object is compared with nulls, a loaded object with its stored state, and a delete with nulls on
 * the new side. A Log hook can swap the comparison baseline and edit the record before it is
 * saved.
 */
package kd.bos.mc.auditlog;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Audit records of adds, edits and deletes of tenants in mc_audit_log. */
public class MCAduitLogTest {

    @Before
    public void context() {
        // The operator column in each row is taken from this context user, hence "42" in the
        // expected rows.
        RequestContext.create().setUserId("42");
    }

    private static DynamicObject tenant(String number, String name) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("mc_tenants");
        t.set("billno", number);
        t.set("name", name);
        return t;
    }

    /**
     * The rows are ordered by opdate and then id, so they come back in save order and the tests
     * can check them by index.
     */
    private static DynamicObjectCollection logs(Object... ids) {
        return QueryServiceHelper.query("mc_audit_log", "opname,opdesc,modifybillno,modifyfields,content,bizobjnumber,operator",
                new QFilter[] {new QFilter("modifybillid", "in", ids)}, "opdate,id");
    }

    @Test
    public void savesAddEditAndDeleteRecords() {
        MCAduitLog log = new MCAduitLog();
        DynamicObject added = tenant("T1", "one");
        added.set("id", DB.genLongId("t_mc_tenants"));
        // The object has an id but was never stored, so it is logged as an add against nulls.
        assertTrue(log.save(null, added, false, "billno", "name"));

        DynamicObject stored = tenant("T2", "two");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "mc_tenants");
        // The first save of the unchanged, freshly loaded object writes no row: only three rows
        // exist in the end.
        assertTrue(log.save(null, edited, false, "billno", "name"));
        edited.set("name", "two!");
        assertTrue(log.save(null, edited, false, "billno", "name"));
        // The delete record lists both fields even though no field names are passed in this call.
        assertTrue(log.save(null, edited, true));
        // Without an id, save returns false and writes nothing.
        assertFalse(log.save(null, tenant("T3", "no id"), false));

        DynamicObjectCollection rows = logs(added.getPkValue(), stored.getPkValue());
        assertEquals(3, rows.size());
        assertEquals("add,+,T1,billno,name,mc_tenants,42", row(rows.get(0), "billno: null -> T1; name: null -> one"));
        // An edit lists only the changed field and has no +/- mark, so the helper reads its null
        // opdesc as "".
        assertEquals("edit,,T2,name,mc_tenants,42", row(rows.get(1), "name: two -> two!"));
        assertEquals("del,-,T2,billno,name,mc_tenants,42", row(rows.get(2), "billno: T2 -> null; name: two! -> null"));
    }

    private static String row(DynamicObject r, String content) {
        assertEquals(content, r.getString("content"));
        return String.join(",", r.getString("opname"), r.getString("opdesc") == null ? "" : r.getString("opdesc"),
                r.getString("modifybillno"), r.getString("modifyfields"), r.getString("bizobjnumber"), r.getString("operator"));
    }

    @Test
    public void hookReplacesBaselineAndRecord() {
        DynamicObject stored = tenant("T4", "four");
        SaveServiceHelper.save(new DynamicObject[] {stored});
        DynamicObject edited = BusinessDataServiceHelper.loadSingle(stored.getPkValue(), "mc_tenants");
        // The hook's baseline (T0/zero) replaces the stored state, so an object loaded without
        // changes still yields an edit. customAuditLogInfo changes the record before it is
        // written.
        assertTrue(new MCAduitLog().save(new Log() {
            public DynamicObject customCacheObject(DynamicObject cacheEntity) {
                return tenant("T0", "zero");
            }

            public AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo) {
                auditLogInfo.setOpdesc("renumbered");
                return auditLogInfo;
            }
        }, edited, false, "billno", "name"));
        DynamicObject row = logs(stored.getPkValue()).get(0);
        assertEquals("billno: T0 -> T4; name: zero -> four", row.getString("content"));
        assertEquals("renumbered", row.getString("opdesc"));
    }
}
