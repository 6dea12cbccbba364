/*
 * Tests VectorDbService lookups against saved vector database rows: loading one or several by id,
 * finding the database a tenant is assigned to, and listing the tenants assigned to other
 * databases. Every database is created through vdb, so each one carries username "u" and password
 * "p".
 */
package kd.bos.mc.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static kd.bos.mc.service.TenantServiceTest.id;
import static kd.bos.mc.service.TenantServiceTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Vector databases of mc_vector_db_entity and the tenants assigned to them. */
public class VectorDbServiceTest {

    /**
     * Saves a mc_vector_db_entity row with the given url and one "tenants" entry per tenant, in
     * argument order, and returns the saved object.
     */
    static DynamicObject vdb(String url, DynamicObject... tenants) {
        DynamicObject db = row("mc_vector_db_entity", "url", url, "username", "u", "password", "p");
        for (DynamicObject t : tenants) {
            db.getDynamicObjectCollection("tenants").addNew().set("fbasedataid", t);
        }
        SaveServiceHelper.save(new DynamicObject[]{db});
        return db;
    }

    @Test
    public void loadsByIdsAndByTenant() {
        DynamicObject t1 = row("mc_tenants", "billno", "vt1");
        DynamicObject t2 = row("mc_tenants", "billno", "vt2");
        DynamicObject free = row("mc_tenants", "billno", "vt3");
        DynamicObject a = vdb("10.0.0.1:19530", t1);
        // b lists t2 before t1, and t1 is also on a, so the expected list of other tenants for a
        // is t2 then t1.
        DynamicObject b = vdb("10.0.0.2:19530", t2, t1);
        assertEquals("10.0.0.1:19530", VectorDbService.get(id(a)).getString("url"));
        assertEquals(2, VectorDbService.get4Save(Arrays.asList(id(a), id(b))).length);
        assertEquals(0, VectorDbService.get4Save(Collections.emptyList()).length);
        assertEquals("10.0.0.2:19530", VectorDbService.get4Deploy(id(t2)).getString("url"));
        assertEquals("p", VectorDbService.get4Deploy(id(t2)).getString("password"));
        assertNull(VectorDbService.get4Deploy(id(free)));
        List<Long> others = VectorDbService.getOtherDistributedTenantIds(id(a));
        assertEquals(Arrays.asList(id(t2), id(t1)), others);
    }
}
