/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.peer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the licence server (setting mc.peer.license.port). It grants nothing: every
 * request, on any path, is refused with a nonzero errcode and code and the reason in description
 * and message, and no data. It keeps the paths it refused.
 */
public class LicensePeer extends PeerServer {
    public static final String REFUSAL = "licence refused: this licence server grants no licence";
    public final List<String> refused = new CopyOnWriteArrayList<>();

    public LicensePeer() throws IOException {
        super("license");
    }

    @Override
    protected void handle(HttpExchange ex, String path, String body) throws IOException {
        refused.add(path);
        reply(ex, 200, new JSONObject().fluentPut("errcode", 403).fluentPut("code", 403)
                .fluentPut("description", REFUSAL).fluentPut("message", REFUSAL));
    }
}
