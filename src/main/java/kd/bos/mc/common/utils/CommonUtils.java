package kd.bos.mc.common.utils;

import java.io.File;

public class CommonUtils {
    /** System property that turns on the lightweight deployment. */
    public static final String LIGHTWEIGHT_DEPLOY = "lightweightdeploy";

    private CommonUtils() {
    }

    public static boolean isLightWeightDeploy() {
        return getSystemBoolean(LIGHTWEIGHT_DEPLOY);
    }

    public static boolean getSystemBoolean(String key) {
        return Boolean.parseBoolean(System.getProperty(key));
    }

    /** The path with a trailing separator, as a directory path. */
    public static String getDirPath(String path) {
        if (path == null || path.endsWith("/") || path.endsWith("\\")) {
            return path;
        }
        return path + File.separator;
    }

    /** A database key as script file names carry it: the key without its dots (sys.meta gives sysmeta). */
    public static String getDbKeyNumber(String dbKey) {
        return dbKey.replace(".", "");
    }
}
