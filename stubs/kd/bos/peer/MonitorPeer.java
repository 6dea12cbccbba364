/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.peer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.encrypt.Encrypters;

/**
 * Stands in for the monitor service (setting mc.peer.monitor.port). It accepts the user and
 * password it was made with (the password arrives encoded), lists its app instances with the
 * properties asked for, and restarts the selected apps, counting each restart in the instance's
 * "restarts" property. Outside a container (isRunningInsideContainer false) a restart is refused.
 */
public class MonitorPeer extends PeerServer {
    private final String user;
    private final String password;
    /** appName to its properties. */
    public final Map<String, Map<String, String>> apps = new ConcurrentHashMap<>();

    public MonitorPeer(String user, String password) throws IOException {
        super("monitor");
        this.user = user;
        this.password = password;
    }

    public void addApp(String appName, boolean inContainer) {
        Map<String, String> props = new ConcurrentHashMap<>();
        props.put("isRunningInsideContainer", String.valueOf(inContainer));
        props.put("restarts", "0");
        apps.put(appName, props);
    }

    @Override
    protected void handle(HttpExchange ex, String path, String body) throws IOException {
        JSONObject req = json(body);
        JSONObject auth = req.getJSONObject("auth");
        if (auth == null || !user.equals(auth.getString("username"))
                || !password.equals(Encrypters.decode(auth.getString("password")))) {
            reply(ex, 200, status(403));
            return;
        }
        if (path.equals("/external/getServiceList/")) {
            String wanted = req.getString("properties");
            JSONArray list = new JSONArray();
            apps.forEach((name, props) -> {
                JSONObject p = new JSONObject();
                props.forEach((k, v) -> {
                    if (wanted == null || ("," + wanted + ",").contains("," + k + ",")) {
                        p.put(k, v);
                    }
                });
                list.add(new JSONObject().fluentPut("appName", name).fluentPut("properties", p));
            });
            reply(ex, 200, status(200).fluentPut("data", new JSONObject().fluentPut("serviceInfoList", list)));
        } else if (path.equals("/external/scrollRestart/")) {
            JSONObject form = req.getJSONObject("scrollRestartForm");
            JSONArray names = form == null ? null : form.getJSONArray("selectAppNames");
            if (names == null || names.isEmpty() || !apps.keySet().containsAll(names)) {
                reply(ex, 200, status(400));
                return;
            }
            for (Object n : names) {
                if (!Boolean.parseBoolean(apps.get(n).get("isRunningInsideContainer"))) {
                    reply(ex, 200, status(409));
                    return;
                }
            }
            for (Object n : names) {
                apps.get(n).merge("restarts", "1", (a, b) -> String.valueOf(Integer.parseInt(a) + 1));
            }
            reply(ex, 200, status(200));
        } else {
            reply(ex, 404, "no command " + path);
        }
    }

    private static JSONObject status(int code) {
        return new JSONObject().fluentPut("status", code == 200).fluentPut("code", code);
    }
}
