/*
 * Tests the Monitor client against a local MonitorPeer that checks credentials and serves app
 * lists and restarts. Successful calls list instances and restart apps. Bad status codes, wrong
 * passwords, unknown paths, empty lists and a closed port all surface as
 * MonitorInvocationException, whose message and cause the failure helper joins for matching. The
 * last test calls the response deserializer and MonitorStatus.success directly.
 */
package kd.bos.mc.monitor;

import com.alibaba.fastjson.JSONObject;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import kd.bos.peer.MonitorPeer;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MonitorTest {

    /**
     * Returns the exception message, plus " / " and the cause when there is one; fails the test if
     * nothing is thrown, so the final return is never reached.
     */
    private static String failure(ThrowingRunnable r) throws Exception {
        try {
            r.run();
        } catch (MonitorInvocationException e) {
            return e.getMessage() + (e.getCause() == null ? "" : " / " + e.getCause());
        }
        fail("no MonitorInvocationException");
        return null;
    }

    /**
     * Like Runnable but allowed to throw checked exceptions, so Monitor method references and
     * lambdas fit.
     */
    interface ThrowingRunnable {
        void run() throws Exception;
    }

    @Test
    public void listsServicesAndRestartsSelectedApps() throws Exception {
        try (MonitorPeer peer = new MonitorPeer("admin", "secret")) {
            // true marks the app as running inside a container, which the restart below needs.
            peer.addApp("mservice-biz", true);
            // Built from a JSON config with url, username, pass, interval and retrytimes; only the
            // url is read back here.
            Monitor monitor = new Monitor(new JSONObject().fluentPut("url", peer.url()).fluentPut("username", "admin")
                    .fluentPut("pass", "secret").fluentPut("interval", 3).fluentPut("retrytimes", 2));
            assertEquals(peer.url(), monitor.getUrl());
            // Returns normally when the URL and credentials are accepted.
            monitor.isConnectable();
            assertTrue(monitor.isRunningInsideContainer());

            monitor.scrollRestart(Collections.singleton("mservice-biz"));
            // Requesting the restarts property shows one restart of the app after scrollRestart.
            List<InstanceInfo> list = monitor.getServiceList("restarts");
            assertEquals(1, list.size());
            assertEquals(Collections.singletonMap("restarts", "1"), list.get(0).getProperties());
        }
    }

    @Test
    public void statusCodesAndTransportFailuresBecomeInvocationExceptions() throws Exception {
        try (MonitorPeer peer = new MonitorPeer("admin", "secret")) {
            peer.addApp("web", false);
            // The three-argument constructor takes the url, username and password.
            Monitor ok = new Monitor(peer.url(), "admin", "secret");
            // 409: a restart outside a container; 400: no app selected
            assertTrue(failure(() -> ok.scrollRestart(Collections.singleton("web"))).contains(MonitorStatus.NOT_CONTAINER.desc));
            assertTrue(failure(() -> ok.scrollRestart(Collections.emptySet())).contains(MonitorStatus.EMPTY_APP_NAME.desc));
            // For a non-container app, isRunningInsideContainer returns false rather than
            // throwing.
            assertFalse(ok.isRunningInsideContainer());

            Monitor wrongPass = new Monitor(peer.url(), "admin", "guess");
            // A wrong password is reported with the NO_AUTH description by both calls.
            assertTrue(failure(wrongPass::isConnectable).contains(MonitorStatus.NO_AUTH.desc));
            assertTrue(failure(wrongPass::getServiceList).contains(MonitorStatus.NO_AUTH.desc));

            // a non-success HTTP status (no such command under this base) keeps its cause
            Monitor badPath = new Monitor(peer.url() + "nowhere/x", "admin", "secret");
            assertTrue(failure(badPath::getServiceList).contains("HTTP 404"));

            // success with no instances is refused by the deserializer
            peer.apps.clear();
            assertTrue(failure(ok::getServiceList).contains("serviceInfoList"));
        }
        int port;
        // Binding port 0 and closing the socket gives a free port, so later connections there are
        // refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Monitor refused = new Monitor("http://127.0.0.1:" + port, "admin", "secret");
        assertTrue(failure(refused::isConnectable).contains("Connect"));
        assertTrue(failure(refused::getServiceList).contains("ConnectException"));
        // A refused connection also gives false here, not an exception.
        assertFalse(refused.isRunningInsideContainer());
    }

    @Test
    public void deserializerReportsUnknownCodesWithTheWholeResponse() {
        // Code 418 matches no known status, and the exception message includes it.
        JSONObject unknown = new JSONObject().fluentPut("status", false).fluentPut("code", 418);
        try {
            MonitorResponseDeserializer.getInstance().checkStatus(unknown);
            fail();
        } catch (MonitorInvocationException e) {
            assertTrue(e.getMessage().contains("418"));
        }
        // status true with a failure code is not a success
        assertFalse(MonitorStatus.success(new JSONObject().fluentPut("status", true).fluentPut("code", 403)));
    }
}
