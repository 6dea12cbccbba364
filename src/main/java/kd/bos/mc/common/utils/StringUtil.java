package kd.bos.mc.common.utils;

import java.nio.charset.StandardCharsets;

public class StringUtil {

    /**
     * Whether the text, encoded as UTF-8, takes at most maxSize bytes (null takes none).
     */
    public static boolean checkStrSize(String str, int maxSize) {
        return str == null || str.getBytes(StandardCharsets.UTF_8).length <= maxSize;
    }
}
