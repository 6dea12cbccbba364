package kd.bos.mc.core.auth;

import java.net.ServerSocket;

import kd.bos.exception.KDException;
import kd.bos.mc.core.api.model.Invocation;
import kd.bos.peer.MservicePeer;
import kd.bos.peer.YzjPeer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Tests that Invocation.getAuth gets a token by logging in to a peer, and that each failure
 * surfaces as a KDException with its own error code. A wrong account id and an empty tenant alias
 * give 626, a non-success HTTP status gives 630, and a refused connection gives 903.
 */
public class IdentityTest {

    /**
     * fail throws, so the trailing return is only there to satisfy the compiler.
     */
    private static String code(Invocation invocation) {
        try {
            invocation.getAuth();
        } catch (KDException e) {
            return e.getErrorCode().getCode();
        }
        fail("no KDException");
        return null;
    }

    @Test
    public void fetchesTokenFromUpgradeLogin() throws Exception {
        try (MservicePeer peer = new MservicePeer()) {
            peer.addAccount("t1", "42");
            // Tenant "t1" and account 42 match the account registered on the peer, so a token
            // comes back.
            assertNotNull(new Invocation(peer.url(), "t1", 42L).getAuth());
        }
    }

    @Test
    public void failuresMapToTheirErrorCodes() throws Exception {
        try (MservicePeer peer = new MservicePeer(); YzjPeer other = new YzjPeer()) {
            peer.addAccount("t1", "42");
            // the peer answers with a non-success state
            assertEquals("626", code(new Invocation(peer.url(), "t1", 7L)));
            // an empty tenant alias fails the parameter check
            assertEquals("626", code(new Invocation(peer.url(), "", 42L)));
            // a non-success HTTP status is an I/O failure: 630 here (634 in MserviceApiUtil)
            assertEquals("630", code(new Invocation(other.url(), "t1", 42L)));
        }
        // The port is bound and released at once, so connecting to it should be refused, which
        // maps to 903.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        assertEquals("903", code(new Invocation("http://127.0.0.1:" + port + "/", "t1", 42L)));
    }
}
