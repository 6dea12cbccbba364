package kd.bos.mc.core.env.version;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Tests that a VersionRecord keeps its data through Java serialization. That data is its cluster,
 * its ordered tenant list and its map from product to ordered version details. The uuid survives
 * the round trip, while each newly built record gets a new one.
 */
public class VersionRecordTest {

    @Test
    public void snapshotSurvivesSerialization() throws Exception {
        VersionRecord record = new VersionRecord("5.0");
        record.setClusterNumber("c1");
        record.setTenantList(Arrays.asList(new TenantInfo("t1", "T one"), new TenantInfo("t2", "T two")));
        // The nested TenantInfo and VersionDetail objects must be serializable too, or writeObject
        // fails.
        record.setVersionDetails(Collections.singletonMap("bos", Arrays.asList(
                new VersionDetail(ProductType.V, "5.0.001", "bos 5.0.001"),
                new VersionDetail(ProductType.P, "5.0.001.1", "bos patch 1"))));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(record);
        }
        // Reading the bytes back gives a separate object graph, so the checks below hold because
        // the fields were written, not because the objects are shared.
        VersionRecord copy = (VersionRecord) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(record.getUuid(), copy.getUuid());
        assertEquals("c1", copy.getClusterNumber());
        assertEquals("t2", copy.getTenantList().get(1).getNumber());
        assertEquals("bos patch 1", copy.getVersionDetails().get("bos").get(1).getDisplayName());
        // A second record with the same version gets a different uuid, so the uuid is made per
        // instance, not derived from the version.
        assertNotEquals(record.getUuid(), new VersionRecord("5.0").getUuid());
    }
}
