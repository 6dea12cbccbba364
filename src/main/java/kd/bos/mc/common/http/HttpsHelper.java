package kd.bos.mc.common.http;

import java.io.IOException;
import java.util.Map;

/**
 * JSON posts with the default timeout and retry count of {@link kd.bos.mc.utils.HttpsHelper}.
 */
public class HttpsHelper {
    private HttpsHelper() {
    }

    /**
     * Returns the response body; headers may be null. A status outside 2xx is an IOException.
     */
    public static String post(String url, Map<String, String> headers, String body) throws IOException {
        return kd.bos.mc.utils.HttpsHelper.post(url, headers, body, kd.bos.mc.utils.HttpsHelper.getTimeoutDefault(),
                kd.bos.mc.utils.HttpsHelper.getRetryTimeDefault());
    }
}
