/*
 * The static post and get calls build an httpclient request, wrap it in an instance, add headers
 * and a retry count through chained setters, then run it in execute. Each execute builds a new
 * client from createHttpClient with the instance's timeout and retry count, sends the request and
 * reads the whole body as UTF-8. It closes both client and response before returning.
 */
package kd.bos.mc.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * One HTTP(S) request with its timeout (ms, for connecting and reading) and the number of times
 * an I/O failure is retried; httpclient does the work. A refused connection is not retried.
 */
public class HttpsHelper {
    private static final int TIMEOUT_DEFAULT = 30000;
    private static final int RETRY_TIME_DEFAULT = 3;

    private final HttpRequestBase httpRequest;
    private final int timeout;
    /**
     * Read by createHttpClient, so setRetryTimes must come before execute; the get methods keep
     * the default of 3.
     */
    private int retryTimes = RETRY_TIME_DEFAULT;

    public HttpsHelper(HttpRequestBase httpRequest, int timeout) {
        this.httpRequest = httpRequest;
        this.timeout = timeout;
    }

    public static int getTimeoutDefault() {
        return TIMEOUT_DEFAULT;
    }

    public static int getRetryTimeDefault() {
        return RETRY_TIME_DEFAULT;
    }

    /**
     * A null map is ignored, and setHeader replaces any header of the same name already on the
     * request.
     */
    public HttpsHelper setHeaders(Map<String, String> headers) {
        if (headers != null) {
            headers.forEach(httpRequest::setHeader);
        }
        return this;
    }

    public HttpsHelper setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
        return this;
    }

    public HttpRequestBase getHttpRequest() {
        return httpRequest;
    }

    /**
     * The same timeout bounds connecting, waiting for data and taking a pooled connection. Passing
     * true to the retry handler lets requests that were already sent, POSTs included, be retried.
     */
    public CloseableHttpClient createHttpClient() {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout)
                .setConnectionRequestTimeout(timeout).build();
        return HttpClients.custom().setDefaultRequestConfig(config)
                .setRetryHandler(new DefaultHttpRequestRetryHandler(retryTimes, true)).build();
    }

    /**
     * Posts a JSON body and returns the response body; a status outside 2xx is an IOException
     * carrying the status and body.
     */
    public static String post(String url, Map<String, String> headers, String body, int timeout, int retryTimes) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body, ContentType.APPLICATION_JSON));
        return new HttpsHelper(post, timeout).setHeaders(headers).setRetryTimes(retryTimes).execute(url);
    }

    public static String get(String url, int timeout) throws IOException {
        return get(url, null, timeout);
    }

    public static String get(String url, Map<String, String> headers) throws IOException {
        // Uses the 30000 ms default timeout.
        return get(url, headers, TIMEOUT_DEFAULT);
    }

    /**
     * Gets the URL and returns the response body, under the same status rule as post.
     */
    public static String get(String url, Map<String, String> headers, int timeout) throws IOException {
        return new HttpsHelper(new HttpGet(url), timeout).setHeaders(headers).execute(url);
    }

    private String execute(String url) throws IOException {
        try (CloseableHttpClient client = createHttpClient();
             CloseableHttpResponse response = client.execute(httpRequest)) {
            int status = response.getStatusLine().getStatusCode();
            // The body is read before the status check so that a failed call's exception can carry
            // it; a response without an entity counts as an empty body.
            String resp = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            // Example: a 404 with body "not found" throws IOException "HTTP 404 from <url>: not
            // found".
            if (status < 200 || status >= 300) {
                throw new IOException(String.format("HTTP %s from %s: %s", status, url, resp));
            }
            return resp;
        }
    }
}
