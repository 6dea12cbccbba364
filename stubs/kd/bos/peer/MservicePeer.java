/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.peer;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for a cluster's platform service (setting mc.peer.mservice.port). The upgrade login
 * gives a token to an account of a tenant it knows; the message, delete, search and data source
 * calls need a token given to the tenant named in the tenantAlias header, and a message push takes
 * only accounts of that tenant. It keeps the tokens, the messages (by msgCode and by msgId), the
 * data source updates it received and the forms' function lists it answers. A licence update asks
 * the licence server at mc.license.url and answers isSuccess with its reply.
 */
public class MservicePeer extends PeerServer {
    private final Map<String, Set<String>> accounts = new ConcurrentHashMap<>();
    private final Map<String, String[]> tokens = new ConcurrentHashMap<>();
    /** msgCode to the message (with its accountIds) of the first broadcast API. */
    public final Map<String, JSONObject> pushes = new ConcurrentHashMap<>();
    /** msgId to the message of the second broadcast API, with the account it was sent for. */
    public final Map<String, JSONObject> messages = new ConcurrentHashMap<>();
    /** Every data source update received, with its path and tenant. */
    public final List<JSONObject> dataSourceUpdates = new ArrayList<>();
    /** formId to the form's function list the metadata API answers (empty body for another form). */
    public final Map<String, JSONObject> forms = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(1000);

    public MservicePeer() throws IOException {
        super("mservice");
    }

    public void addAccount(String tenant, String accountId) {
        accounts.computeIfAbsent(tenant, t -> ConcurrentHashMap.newKeySet()).add(accountId);
    }

    @Override
    protected void handle(HttpExchange ex, String path, String body) throws IOException {
        String tenant = ex.getRequestHeaders().getFirst("tenantAlias");
        if (path.endsWith("/api/upgradeLogin.do")) {
            JSONObject req = json(body);
            String tenantId = req.getString("tenantid");
            String accountId = req.getString("accountId");
            if (tenantId == null || accountId == null) {
                reply(ex, 400, "accountId and tenantid are required");
                return;
            }
            if (!accounts.getOrDefault(tenantId, ConcurrentHashMap.newKeySet()).contains(accountId)) {
                reply(ex, 200, new JSONObject().fluentPut("state", "error")
                        .fluentPut("errorMsg", "account " + accountId + " not found in tenant " + tenantId));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, new String[]{tenantId, accountId});
            reply(ex, 200, new JSONObject().fluentPut("state", "success")
                    .fluentPut("data", new JSONObject().fluentPut("access_token", token)));
            return;
        }
        String token = ex.getRequestHeaders().getFirst("accessToken");
        String[] owner = token == null ? null : tokens.get(token);
        if (owner == null || !owner[0].equals(tenant)) {
            reply(ex, 401, fail("401", "invalid access token for tenant " + tenant));
            return;
        }
        String query = ex.getRequestURI().getQuery();
        String msgId = query != null && query.startsWith("msgId=") ? query.substring(6) : null;
        JSONObject req = "POST".equals(ex.getRequestMethod()) ? json(body) : new JSONObject();
        if (path.endsWith("/kapi/app/portal/fetchMessagePush")) {
            List<String> ids = Arrays.asList(req.getString("accountIds").split(","));
            if (!accounts.getOrDefault(tenant, ConcurrentHashMap.newKeySet()).containsAll(ids)) {
                reply(ex, 200, fail("403", "accounts " + ids + " not all in tenant " + tenant));
                return;
            }
            // pushes of one msgCode for several tenants' accounts make one message for all of them
            pushes.merge(req.getString("msgCode"), req, (was, now) -> was.fluentPut("accountIds", was.getString("accountIds") + "," + now.getString("accountIds")));
            reply(ex, 200, ok(new JSONObject().fluentPut("accounts", ids.size())));
        } else if (path.endsWith("/kapi/app/portal/msgPushDelete")) {
            JSONObject push = pushes.get(req.getString("msgCode"));
            if (push == null) {
                reply(ex, 200, fail("404", "message " + req.getString("msgCode") + " not found"));
                return;
            }
            List<String> left = new ArrayList<>(Arrays.asList(push.getString("accountIds").split(",")));
            left.removeAll(Arrays.asList(req.getString("accountIds").split(",")));
            if (left.isEmpty()) {
                pushes.remove(req.getString("msgCode"));
            } else {
                push.put("accountIds", String.join(",", left));
            }
            reply(ex, 200, ok(new JSONObject().fluentPut("left", left.size())));
        } else if (path.endsWith("/kapi/app/base/showMessage")) {
            String id = String.valueOf(ids.incrementAndGet());
            messages.put(id, req.fluentPut("accountId", owner[1]));
            reply(ex, 200, ok(new JSONObject().fluentPut("msgId", id)));
        } else if (path.endsWith("/kapi/app/base/searchMessage") || path.endsWith("/kapi/app/base/deleteMessage")) {
            JSONObject msg = msgId == null ? null : messages.get(msgId);
            if (msg == null || !owner[1].equals(msg.getString("accountId"))) {
                reply(ex, 200, fail("404", "message " + msgId + " not found"));
                return;
            }
            if (path.endsWith("deleteMessage")) {
                messages.remove(msgId);
            }
            reply(ex, 200, ok(msg));
        } else if (path.endsWith("/kapi/app/cm/updatedatasource") || path.endsWith("/kapi/app/bgbd/bgupdatedatasource")) {
            synchronized (dataSourceUpdates) {
                dataSourceUpdates.add(new JSONObject().fluentPut("path", path).fluentPut("tenant", tenant).fluentPut("data", json(body)));
            }
            reply(ex, 200, ok(new JSONObject().fluentPut("updated", json(body).size())));
        } else if (path.endsWith("/kapi/app/base/UpdateLicense")) {
            String lic = System.getProperty("mc.license.url");
            JSONObject ans = lic == null ? fail("503", "no licence server") : json(read(new URL(lic + "?tenant=" + tenant).openStream()));
            boolean granted = lic != null && ans.getIntValue("errcode") == 0;
            reply(ex, 200, ok(new JSONObject().fluentPut("isSuccess", granted).fluentPut("msg", ans.getString("message"))));
        } else if (path.endsWith("/api/mc/metadata/getFormFunctions.do")) {
            JSONObject form = query == null ? null : forms.get(query.replace("formId=", ""));
            reply(ex, 200, form == null ? "" : form);
        } else {
            reply(ex, 404, fail("404", "no api " + path));
        }
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("success", true).fluentPut("data", data);
    }

    private static JSONObject fail(String code, String message) {
        return new JSONObject().fluentPut("success", false).fluentPut("errorCode", code).fluentPut("message", message);
    }
}
