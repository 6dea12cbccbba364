/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * The host's HTTP calls; httpclient does the work. Each returns the response body, and a status
 * outside 2xx is an IOException carrying the status and body.
 */
public class HttpClientUtils {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 30000;

    private HttpClientUtils() {
    }

    public static String postjson(String url, Map<String, String> header, String body) throws IOException {
        return postjson(url, header, body, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    public static String postjson(String url, Map<String, String> header, String body, int connectionTimeout, int readTimeout) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body == null ? "" : body, ContentType.APPLICATION_JSON));
        return execute(post, header, connectionTimeout, readTimeout);
    }

    /** Posts the map as a JSON body. */
    public static String postAppJson(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        return postjson(url, header, JSON.toJSONString(body));
    }

    /** Posts the map as an url-encoded form. */
    public static String post(String url, Map<String, String> header, Map<String, Object> body) throws IOException {
        HttpPost post = new HttpPost(url);
        List<NameValuePair> form = new ArrayList<>();
        if (body != null) {
            body.forEach((k, v) -> form.add(new BasicNameValuePair(k, v == null ? null : String.valueOf(v))));
        }
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        return execute(post, header, CONNECT_TIMEOUT, READ_TIMEOUT);
    }

    /** A GET with the params added to the query string; an I/O failure is an UncheckedIOException. */
    public static String get(String url, Map<String, String> header, Map<String, String> params) {
        try {
            URIBuilder builder = new URIBuilder(url);
            if (params != null) {
                params.forEach(builder::addParameter);
            }
            return execute(new HttpGet(builder.build()), header, CONNECT_TIMEOUT, READ_TIMEOUT);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String execute(HttpRequestBase request, Map<String, String> header, int connectionTimeout, int readTimeout) throws IOException {
        request.setConfig(RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(readTimeout).build());
        if (header != null) {
            header.forEach(request::setHeader);
        }
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            String resp = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status < 200 || status >= 300) {
                throw new IOException(String.format("HTTP %s from %s: %s", status, request.getURI(), resp));
            }
            return resp;
        }
    }
}
