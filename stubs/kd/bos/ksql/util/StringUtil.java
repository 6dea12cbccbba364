/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.ksql.util;

public class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
