package kd.bos.mc.core.starter;

import static org.junit.Assert.assertEquals;

import kd.bos.mc.common.utils.CommonUtils;
import kd.bos.mc.core.support.FunctionController;
import org.junit.After;
import org.junit.Test;

/**
 * Tests that CustomPropStarter.start always sets deploy.publish.thread to "true" and sets
 * attachmentServer.maxFileSize from two switches. By default the limit is 4294967295 (2^32 − 1);
 * with lightweight deploy on, or with the size-limit switch set to "false", it is 2147483647
 * (Integer.MAX_VALUE).
 */
public class CustomPropStarterTest {
    @After
    public void clear() {
        // Both switches are system properties, which outlive a test, so they are cleared after
        // each one.
        System.clearProperty(CommonUtils.LIGHTWEIGHT_DEPLOY);
        System.clearProperty(FunctionController.MAX_FILE_SIZE_LIMIT);
    }

    /**
     * The starter runs again on every call, so each value reflects the properties set just before.
     */
    private static String maxFileSize() {
        new CustomPropStarter().start();
        assertEquals("true", System.getProperty("deploy.publish.thread"));
        return System.getProperty("attachmentServer.maxFileSize");
    }

    @Test
    public void sizeLimitFollowsLightweightDeployAndSupport() {
        assertEquals("4294967295", maxFileSize());
        System.setProperty(CommonUtils.LIGHTWEIGHT_DEPLOY, "true");
        // Lightweight deploy lowers the limit to Integer.MAX_VALUE.
        assertEquals("2147483647", maxFileSize());
        System.clearProperty(CommonUtils.LIGHTWEIGHT_DEPLOY);
        // The size-limit switch set to "false" lowers it in the same way, without lightweight
        // deploy.
        System.setProperty(FunctionController.MAX_FILE_SIZE_LIMIT, "false");
        assertEquals("2147483647", maxFileSize());
    }
}
