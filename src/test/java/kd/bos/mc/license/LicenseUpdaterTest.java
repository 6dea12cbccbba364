/*
 * Runs LicenseUpdater for one tenant against a local license server and a local microservice
 * server, then reads the mc_license audit entries. A tenant without data centres gets no records.
 * With two data centres, each is tried in turn, and each failure is recorded with the data centre
 * id in brackets.
 */
package kd.bos.mc.license;

import static kd.bos.mc.utils.MserviceApiUtilTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.peer.LicensePeer;
import kd.bos.peer.MservicePeer;

import org.junit.Test;

public class LicenseUpdaterTest {

    /**
     * Contents of the mc_license audit entries, ordered by FID, so the test can compare them in
     * the order the data centres were handled.
     */
    private static List<String> records() {
        return DB.query(DBRoute.log, "SELECT FCONTENT FROM T_MC_AUDIT_LOG WHERE FBIZOBJNAME = 'mc_license' ORDER BY FID", rs -> {
            List<String> l = new ArrayList<>();
            while (rs.next()) {
                l.add(rs.getString(1));
            }
            return l;
        });
    }

    @Test
    public void runAsksEveryDataCentreAndRecordsEachRefusal() throws Exception {
        try (LicensePeer lic = new LicensePeer(); MservicePeer peer = new MservicePeer()) {
            // Points the updater at the local license server through a system property.
            System.setProperty("mc.license.url", lic.url());
            long env = insert("INSERT INTO T_MC_ENVIRONMENT_ENTITY (FID, FSERVICEURL, FBGCLUSTER) VALUES (?, ?, FALSE)", peer.url());
            long t = insert("INSERT INTO T_MC_TENANTS (FID, FNUMBER, FCLUSTERID) VALUES (?, 'lic', ?)", env);
            new LicenseUpdater(t).run();
            assertTrue(records().isEmpty());

            String dc = "INSERT INTO T_MC_DATACENTER_ENTITY (FID, FTENANTID) VALUES (?, ?)";
            long dc1 = insert(dc, t);
            long dc2 = insert(dc, t);
            // Only dc1 gets an account. dc2 fails with HTTP 401 before reaching the license
            // server, which therefore sees a single refusal, from dc1.
            peer.addAccount("lic", String.valueOf(dc1));
            new LicenseUpdater(t).run();
            assertEquals(1, lic.refused.size());
            List<String> records = records();
            assertEquals(2, records.size());
            assertTrue(records.get(0), records.get(0).contains("[" + dc1 + "]") && records.get(0).contains(LicensePeer.REFUSAL));
            assertTrue(records.get(1), records.get(1).contains("[" + dc2 + "]") && records.get(1).contains("HTTP 401"));
        }
    }
}
