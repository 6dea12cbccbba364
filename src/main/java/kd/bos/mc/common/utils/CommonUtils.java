package kd.bos.mc.common.utils;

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
}
