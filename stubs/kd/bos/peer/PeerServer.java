/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.peer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A small HTTP peer on loopback (JDK HttpServer) standing in for a server the jobs call. Its port
 * is the setting mc.peer.NAME.port (0, the default, takes a free port). Each reply carries a
 * traceId header.
 */
public abstract class PeerServer implements AutoCloseable {
    private final HttpServer server;

    protected PeerServer(String name) throws IOException {
        int port = Integer.getInteger("mc.peer." + name + ".port", 0);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, ex.getRequestURI().getPath(), read(ex.getRequestBody()));
            } catch (RuntimeException e) {
                reply(ex, 500, e.toString());
            } finally {
                ex.close();
            }
        });
        server.start();
    }

    /** The base URL, ending in a slash. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    protected abstract void handle(HttpExchange ex, String path, String body) throws IOException;

    protected static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    protected static JSONObject json(String body) {
        JSONObject o = body == null || body.trim().isEmpty() ? null : JSON.parseObject(body);
        return o == null ? new JSONObject() : o;
    }

    protected static void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = (body instanceof String ? (String) body : JSON.toJSONString(body)).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.getResponseHeaders().set("traceId", UUID.randomUUID().toString().replace("-", ""));
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
