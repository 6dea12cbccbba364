/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.dataentity.utils;

/** The data layer's string helpers: the same as kd.bos.util.StringUtils. */
public class StringUtils extends kd.bos.util.StringUtils {
    private StringUtils() {
    }
}
