/*
 * Exercises TenantService on mc_tenants and its linked data-center, language, config and audit
 * rows in a shared database. The static helpers row and id are also used by other tests: row
 * creates and saves any entity from name/value pairs, and tenant() creates a tenant through
 * updateTenant and reads its id back by number. Each test uses its own number prefix (tu, tl, tc,
 * tp, td, th) so rows left by other tests do not change its counts.
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataone.DataOnePeer;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.data.DataApiService;
import kd.bos.mc.mode.Language;
import kd.bos.mc.mode.Tenant;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Tenants in mc_tenants: numbers, lookups, cluster mapping, updates with the data platform sync, deletion. */
public class TenantServiceTest {

    /**
     * fieldValues alternate field name and value, e.g. ("number", "x", "name", "X") sets two
     * fields; an odd length throws on the last name. The row is saved at once so its primary key
     * can be read.
     */
    public static DynamicObject row(String entity, Object... fieldValues) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < fieldValues.length; i += 2) {
            o.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * The cast assumes a saved row whose primary key is a Long.
     */
    public static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    static Language lang(DynamicObject row, boolean isDefault) {
        Language l = new Language();
        l.setId(id(row));
        l.setDefault(isDefault);
        l.setNumber(row.getString("number"));
        return l;
    }

    /**
     * The id is looked up by number after the save, so a save that stored nothing shows up as 0.
     */
    static long tenant(String number, DynamicObject cluster, Language... langs) {
        Tenant t = new Tenant();
        t.setBillNo(number);
        t.setName(number + " name");
        t.setCluster(cluster);
        t.setLanguage(Arrays.asList(langs));
        TenantService.updateTenant(t);
        return TenantService.getTenantIdByNumber(number);
    }

    @Test
    public void numberUniqueness() {
        // The second argument is an id to exclude: 0 excludes nothing, the tenant's own id hides
        // its number, and another tenant's id does not.
        long a = tenant("tu1", null);
        long b = tenant("tu2", null);
        assertTrue(TenantService.isExistNumber("tu1", 0L));
        assertFalse(TenantService.isExistNumber("tu1", a));
        assertTrue(TenantService.isExistNumber("tu1", b));
        assertFalse(TenantService.isExistNumber("tu-unknown", 0L));
    }

    @Test
    public void lookUpByIdAndNumber() {
        DynamicObject zh = row("mc_language", "number", "tl_zh", "name", "Chinese");
        DynamicObject en = row("mc_language", "number", "tl_en", "name", "English");
        DynamicObject tz = row("mc_timezone", "number", "tz8", "name", "UTC+8");
        tenant("tl2", null);
        // tl2 exists first so that lookups must actually pick tl1 rather than the only row.
        long id = tenant("tl1", null, lang(zh, true), lang(en, false));
        Tenant t = new Tenant();
        t.setBillNo("tl1");
        t.setTimeZone(id(tz));
        // The update is matched by billno and sets only the time zone; the languages saved earlier
        // remain, as the asserts below show.
        assertTrue(TenantService.update(t));

        DynamicObject byNumber = TenantService.get(new QFilter("billno", "=", "tl1"));
        assertEquals(id, byNumber.getLong("id"));
        assertEquals("tz8", byNumber.getDynamicObject("timezone").getString("number"));
        // The language field holds the default language's id as a string, here zh.
        assertEquals(String.valueOf(id(zh)), byNumber.getString("language"));
        // Entries keep the order they were given, so index 1 is en.
        assertEquals("tl_en", byNumber.getDynamicObjectCollection("languageentry").get(1).getString("langnumber"));
        // An existing id fails with LinkageError, while -1 below returns null; the failure
        // therefore comes after the row is found.
        try {
            TenantService.getTenantByTenantID(id);
            fail("the licence source needs the hidden config");
        } catch (LinkageError expected) {
        }
        assertEquals("tl1", TenantService.getNumber(id));
        assertEquals(id, TenantService.getId(new QFilter("name", "=", "tl1 name")));
        assertNull(TenantService.getTenantByTenantNumber("tl-unknown"));
        assertNull(TenantService.getTenantByTenantID(-1L));
        // Unknown tenants give "" for a number and 0 for an id.
        assertEquals("", TenantService.getNumber(-1L));
        assertEquals(0L, TenantService.getId(new QFilter("billno", "=", "tl-unknown")));
        assertEquals(0L, TenantService.getTenantIdByNumber("tl-unknown"));
    }

    @Test
    public void idsNumbersNamesAndClusters() {
        DynamicObject c1 = row("mc_environment_entity", "number", "tc-env1");
        DynamicObject c2 = row("mc_environment_entity", "number", "tc-env2");
        long t1 = tenant("tc1", c1);
        long t2 = tenant("tc2", c1);
        long t3 = tenant("tc3", c2);
        // Tenants of one cluster come back in creation order.
        assertEquals(Arrays.asList(t1, t2), TenantService.getTenantIds(id(c1)));
        assertEquals(3, TenantService.getTenantIds(new Long[]{id(c1), id(c2)}).size());
        assertEquals("tc2", TenantService.getTenantNum(id(c1)).get(t2));
        assertEquals("tc3", TenantService.getTenantNumByTenantId(t3));
        assertEquals("tc1 name", TenantService.getTenantName(Arrays.asList(t1, t3)).get(t1).getString("name"));
        // Returns plain names in a list, unlike getTenantName, which maps ids to rows.
        assertEquals(Arrays.asList("tc3 name"), TenantService._getTenantName(Collections.singletonList(t3)));
        assertEquals(id(c2), TenantService.getIdAndClusterId("tc3").getLong("cluster"));
        assertEquals(id(c2), (long) TenantService.getClusterId(t3));
        // An unknown tenant gives null here, not 0.
        assertNull(TenantService.getClusterId(-1L));
        // Cluster ids are distinct: c1 appears once although t1 and t2 both use it.
        assertEquals(Arrays.asList(id(c1), id(c2)), TenantService.getClusterIds(Arrays.asList(t1, t2, t3)));
        assertTrue(TenantService.getClusterIds(Collections.singletonList(-1L)).isEmpty());
        // Keyed by tenant number; c1 holds exactly tc1 and tc2.
        assertEquals("tc1 name", TenantService.listTenantName(id(c1)).get("tc1"));
        assertEquals(2, TenantService.listTenantName(id(c1)).size());

        long on = id(row("mc_datacenter_entity", "number", "tc-dc1", "tenantid", t1, "enable", true));
        long off = id(row("mc_datacenter_entity", "number", "tc-dc2", "tenantid", t2, "enable", false));
        // The tenant of a disabled data center is still returned.
        assertEquals(Arrays.asList(t1, t2), TenantService.getTenantIDsByDCIDs(new Long[]{on, off}));
        assertTrue(TenantService.checkTenantHasEnableDc(t1));
        assertFalse(TenantService.checkTenantHasEnableDc(t2));
        long orphan = id(row("mc_datacenter_entity", "number", "tc-dc3", "tenantid", -1L, "enable", true));
        // A disabled data center, an unknown id and a data center whose tenant does not exist each
        // raise a RuntimeException.
        for (long dc : new long[]{off, -1L, orphan}) {
            try {
                TenantService.getTenantByDcId(dc);
                fail("data center " + dc);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void updateAndDataPlatformSync() throws Exception {
        tenant("tp1", null);
        tenant("tp2", null);
        Tenant t = new Tenant();
        t.setBillNo("tp1");
        // An empty name leaves the stored name unchanged, while the domain name is written.
        t.setName("");
        t.setDomainName("tp1.example");
        assertTrue(TenantService.update(t));
        DynamicObject stored = TenantService.loadSingle("tp1", "name,domainname");
        assertEquals("tp1 name", stored.getString("name"));
        assertEquals("tp1.example", stored.getString("domainname"));
        t.setBillNo("tp-unknown");
        // Both an unknown billno and a null tenant return false instead of throwing.
        assertFalse(TenantService.update(t));
        assertFalse(TenantService.update(null));

        Tenant joined = joined("tp1", false);
        try (DataOnePeer peer = new DataOnePeer()) {
            // Points the data API at the local peer; the property is cleared in the finally below
            // so later tests do not inherit it.
            System.setProperty(DataApiService.KEY_URL, peer.getBaseUrl());
            TenantService.send2DataOne(joined);
            // tp2 is already marked synchronized, so it is skipped and only tp1 registers.
            TenantService.send2DataOne(joined("tp2", true));
            assertEquals(Collections.singletonList("tp1"), peer.getRegistered());
        }
        // A successful send stores synchronized = true.
        assertTrue(TenantService.loadSingle("tp1", "synchronized").getBoolean("synchronized"));
        try {
            // The peer is closed by now, so the send throws and tp2 stays unsynchronized.
            TenantService.send2DataOne(joined("tp2", false));
            fail("peer closed");
        } catch (IllegalStateException expected) {
        } finally {
            System.clearProperty(DataApiService.KEY_URL);
        }
        assertFalse(TenantService.loadSingle("tp2", "synchronized").getBoolean("synchronized"));
    }

    /**
     * Builds only what send2DataOne reads: number, join flag and synchronized flag.
     */
    static Tenant joined(String number, boolean synced) {
        Tenant t = new Tenant();
        t.setBillNo(number);
        t.setJoinImprovement(true);
        t.setSynchronized(synced);
        return t;
    }

    @Test
    public void deleteById() {
        long gone = tenant("td1", null);
        long kept = tenant("td2", null);
        long dc1 = id(row("mc_datacenter_entity", "number", "td-dc1", "tenantid", gone));
        long dc2 = id(row("mc_datacenter_entity", "number", "td-dc2", "tenantid", gone));
        long dc3 = id(row("mc_datacenter_entity", "number", "td-dc3", "tenantid", kept));
        // Each data center gets one database row and one version row, so the cascade can be
        // counted.
        for (long dc : new long[]{dc1, dc2, dc3}) {
            row("mc_datacenter_db_entity", "datacenterid", dc, "number", "db" + dc);
            row("mc_datacenter_versions", "datacenterid", dc, "version", "1.0");
        }
        row("mc_yzjcompany_entity", "datacenterid", dc1);
        // A null id is accepted without throwing and deletes nothing.
        TenantService.deleteTenantById(null);
        // Removes the tenant, its two data centers with their database, version and company rows,
        // and writes an audit entry naming td1.
        TenantService.deleteTenantById(gone);

        assertEquals(0L, TenantService.getTenantIdByNumber("td1"));
        assertEquals(kept, TenantService.getTenantIdByNumber("td2"));
        QFilter[] dcs = {new QFilter("datacenterid", "in", Arrays.asList(dc1, dc2, dc3))};
        // The one row left in each of these two tables belongs to dc3 of the kept tenant.
        assertEquals(1, QueryServiceHelper.query("mc_datacenter_db_entity", "id", dcs).size());
        assertEquals(1, QueryServiceHelper.query("mc_datacenter_versions", "id", dcs).size());
        assertFalse(QueryServiceHelper.exists("mc_yzjcompany_entity", dcs));
        assertEquals(Collections.singletonList(kept), TenantService.getTenantIDsByDCIDs(new Long[]{dc1, dc2, dc3}));
        assertTrue(QueryServiceHelper.queryOne("mc_audit_log", "content", new QFilter[]{
                new QFilter("modifybillid", "=", gone), new QFilter("opname", "=", "delete")})
                .getString("content").contains("td1"));

        // the delete and then its failure log entry fail: nothing is deleted
        long failing = tenant("td3", null);
        long dc4 = id(row("mc_datacenter_entity", "number", "td-dc4", "tenantid", failing));
        // With the audit table renamed, every audit write fails; the finally renames it back so
        // later tests can log.
        DB.execute(DBRoute.base, "ALTER TABLE T_MC_AUDIT_LOG RENAME TO T_MC_AUDIT_LOG_OFF");
        try {
            TenantService.deleteTenantById(failing);
            fail();
        } catch (Exception e) {
            // Checked while the table is still renamed: the tenant row is still there.
            assertEquals(failing, TenantService.getTenantIdByNumber("td3"));
        } finally {
            DB.execute(DBRoute.base, "ALTER TABLE T_MC_AUDIT_LOG_OFF RENAME TO T_MC_AUDIT_LOG");
        }
        assertTrue(QueryServiceHelper.exists("mc_datacenter_entity", new QFilter[]{new QFilter("id", "=", dc4)}));
    }

    @Test
    public void loadHelpers() {
        DynamicObject fr = row("mc_language", "number", "th_fr", "name", "French");
        DynamicObject de = row("mc_language", "number", "th_de", "name", "German");
        long a = tenant("th1", null, lang(fr, true));
        long b = tenant("th2", null);
        // A configuration entry with key k1 and value v1 is written by raw SQL, with its entry id
        // taken from genLongId.
        DB.execute(DBRoute.base, "INSERT INTO T_MC_TENANTS_CONF (FENTRYID, FID, FSEQ, FKEY, FVALUE) VALUES (?, ?, 1, ?, ?)",
                new Object[]{DB.genLongId("t_mc_tenants_conf"), a, "k1", "v1"});
        assertEquals("th1 name", TenantService.loadSingle("th1", "name").getString("name"));
        assertEquals("v1", TenantService.loadTenantConfig("th1").get(0).getString("value"));
        assertTrue(TenantService.loadTenantConfig("th-unknown").isEmpty());
        // One result per tenant id, including b, which has no configuration.
        assertEquals(2, TenantService.loadTenantConf(new HashSet<>(Arrays.asList(a, b))).length);

        // Languages already present are skipped: fr came from creation and de from the first call,
        // so the list ends as fr, de.
        TenantService.addLanguage(a, Arrays.asList("th_fr", "th_de"));
        TenantService.addLanguage(a, Collections.singletonList("th_de"));
        assertEquals(Arrays.asList("th_fr", "th_de"), TenantService.get(new QFilter("id", "=", a))
                .getDynamicObjectCollection("languageentry").stream().map(o -> o.getString("langnumber")).collect(Collectors.toList()));
        // The unknown id -1 is ignored, and both real tenants get openapi = true.
        TenantService.updateOpenApi(Arrays.asList(a, b, -1L), true);
        assertEquals(2, QueryServiceHelper.query("mc_tenants", "id", new QFilter[]{
                new QFilter("id", "in", Arrays.asList(a, b)), new QFilter("openapi", "=", true)}).size());
    }
}
