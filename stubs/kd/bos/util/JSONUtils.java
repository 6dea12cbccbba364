/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

/** JSON to object; fastjson does the work. */
public class JSONUtils {
    private JSONUtils() {
    }

    /**
     * Fields the class lacks are skipped (fastjson always does so, whatever ignoreUnknown says).
     * Malformed JSON is an IOException.
     */
    public static <T> T cast(String json, Class<T> clazz, boolean ignoreUnknown) throws IOException {
        try {
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
    }
}
