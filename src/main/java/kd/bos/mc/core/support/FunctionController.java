package kd.bos.mc.core.support;

/**
 * Tells which functions the platform this console runs on supports.
 */
public class FunctionController {
    /** System property set to false when the platform has no attachment size limit. */
    public static final String MAX_FILE_SIZE_LIMIT = "mc.support.maxfilesizelimit";

    private FunctionController() {
    }

    public static boolean supportMaxFileSizeLimit() {
        return !"false".equalsIgnoreCase(System.getProperty(MAX_FILE_SIZE_LIMIT));
    }
}
