/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.peer;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the cloud work platform's open access (setting mc.peer.yzj.port). Opening a
 * company by its companyName gives a new enterprise id and key; a name already opened is refused.
 */
public class YzjPeer extends PeerServer {
    /** companyName to {eid, key}. */
    public final Map<String, JSONObject> companies = new ConcurrentHashMap<>();

    public YzjPeer() throws IOException {
        super("yzj");
    }

    @Override
    protected void handle(HttpExchange ex, String path, String body) throws IOException {
        if (!path.equals("/openaccess/input/createCompany")) {
            reply(ex, 404, "no api " + path);
            return;
        }
        String name = json(body).getString("companyName");
        if (name == null || name.isEmpty()) {
            reply(ex, 200, new JSONObject().fluentPut("success", false).fluentPut("error", "companyName is required"));
            return;
        }
        JSONObject company = new JSONObject().fluentPut("eid", String.valueOf(10000000 + companies.size() + 1))
                .fluentPut("key", UUID.randomUUID().toString().replace("-", ""));
        if (companies.putIfAbsent(name, company) != null) {
            reply(ex, 200, new JSONObject().fluentPut("success", false).fluentPut("error", "company " + name + " exists"));
            return;
        }
        reply(ex, 200, new JSONObject().fluentPut("success", true).fluentPut("data", company));
    }
}
