/*
 * Tests YZJApiUtil.createYzjCompany against a local YzjPeer. It checks the eid and key returned
 * for a new company, and the error code of the KDException thrown on a platform refusal, a bad
 * HTTP status or a closed port.
 */
package kd.bos.mc.utils;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.mc.mode.YzjCompany;
import kd.bos.peer.YzjPeer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class YZJApiUtilTest {

    /**
     * Returns the error code of the KDException thrown for this call. fail() throws when none is
     * thrown, so the null return is never reached.
     */
    private static String code(String host, Map<String, Object> data) {
        try {
            YZJApiUtil.createYzjCompany(host, data);
        } catch (KDException e) {
            return e.getErrorCode().getCode();
        }
        fail("no KDException");
        return null;
    }

    @Test
    public void opensCompany() throws Exception {
        try (YzjPeer peer = new YzjPeer()) {
            // The peer URL's trailing slash is removed so the host is passed without one.
            YzjCompany company = YZJApiUtil.createYzjCompany(peer.url().replaceAll("/$", ""),
                    Collections.singletonMap("companyName", "acme"));
            assertEquals(peer.companies.get("acme").getString("eid"), company.getEid());
            assertEquals(peer.companies.get("acme").getString("key"), company.getKeyFile());
        }
    }

    @Test
    public void refusalsAndTransportFailures() throws Exception {
        try (YzjPeer peer = new YzjPeer()) {
            String host = peer.url().replaceAll("/$", "");
            YZJApiUtil.createYzjCompany(host, Collections.singletonMap("companyName", "acme"));
            // success false from the platform: 605
            assertEquals("605", code(host, Collections.singletonMap("companyName", "acme")));
            // a non-success HTTP status: wrapped under "1"
            assertEquals("1", code(host + "/wrong", Collections.singletonMap("companyName", "b")));
        }
        // A free port is taken and its socket closed, so nothing listens there; the refused
        // connection is wrapped under code 1.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertEquals("1", code("http://127.0.0.1:" + port, Collections.singletonMap("companyName", "c")));
    }
}
