/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.dataone;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Replacement of the data platform's tenant registration on a loopback JDK HttpServer:
 * POST /tenant/register takes a JSON tenant; one with a tenant number is kept and answered
 * {"success":true,...}, one without gets 400.
 */
public class DataOnePeer implements AutoCloseable {
    private final HttpServer server;
    private final List<String> registered = new CopyOnWriteArrayList<>();

    public DataOnePeer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tenant/register", ex -> {
            JSONObject in = JSONObject.parseObject(IOUtils.toString(ex.getRequestBody(), StandardCharsets.UTF_8));
            String number = in == null ? null : in.getString("tenantNumber");
            JSONObject out = new JSONObject();
            int code = 200;
            if (!"POST".equals(ex.getRequestMethod()) || number == null || number.isEmpty()) {
                code = 400;
                out.put("success", false);
                out.put("message", "tenantNumber required");
            } else {
                registered.add(number);
                out.put("success", true);
                out.put("tenantNumber", number);
            }
            byte[] bytes = out.toJSONString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<String> getRegistered() {
        return registered;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
