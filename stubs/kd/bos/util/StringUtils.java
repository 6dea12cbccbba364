/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.util;

/** String helpers; commons-lang3 does the work. */
public class StringUtils {
    protected StringUtils() {
    }

    public static String getEmpty() {
        return "";
    }

    public static boolean isEmpty(String value) {
        return org.apache.commons.lang3.StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return org.apache.commons.lang3.StringUtils.isBlank(value);
    }

    public static boolean isAnyEmpty(String... values) {
        return org.apache.commons.lang3.StringUtils.isAnyEmpty(values);
    }

    public static boolean equals(String a, String b) {
        return org.apache.commons.lang3.StringUtils.equals(a, b);
    }

    public static boolean isNumeric(String value) {
        return org.apache.commons.lang3.StringUtils.isNumeric(value);
    }

    public static String removeEnd(String value, String remove) {
        return org.apache.commons.lang3.StringUtils.removeEnd(value, remove);
    }
}
