package kd.bos.mc.core.selfupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;

/**
 * Tests that kd.bos.mc.core.selfupgrade.SelfUpgradeController passes each call to
 * kd.bos.mc.selfupgrade.SelfUpgradeController, reached by reflection. Arguments go through and
 * results come back as they are. An exception thrown by the target reaches the caller as itself,
 * not wrapped. A method the target lacks gives IllegalArgumentException. When the target class
 * cannot be loaded, calls fail with NullPointerException.
 */
public class SelfUpgradeControllerTest {
    @Test
    public void startUpgradeForwardsArgsAndTargetErrorsReachCaller() {
        Map<String, Object> args = new HashMap<>();
        args.put("version", "6.0");
        args.put("force", true);
        // The 102 returned by the target passes through as a long.
        assertEquals(102L, SelfUpgradeController.startUpgrade(args));
        args.remove("version");
        try {
            // The target's IllegalArgumentException comes out unwrapped, with its message kept.
            SelfUpgradeController.startUpgrade(args);
            throw new AssertionError();
        } catch (IllegalArgumentException e) {
            assertEquals("version missing", e.getMessage());
        }
    }

    @Test
    public void isUpdatingOnlyWithARunningLogEntry() {
        // isUpdating reads the target's static running entry: null, or an entry with no "update"
        // key, means no upgrade is running.
        kd.bos.mc.selfupgrade.SelfUpgradeController.running = null;
        assertFalse(SelfUpgradeController.isUpdating());
        kd.bos.mc.selfupgrade.SelfUpgradeController.running = new JSONObject();
        assertFalse(SelfUpgradeController.isUpdating());
        kd.bos.mc.selfupgrade.SelfUpgradeController.running.put("update", 7L);
        assertTrue(SelfUpgradeController.isUpdating());
    }

    @Test
    public void logReadsPassUpdateAndTaskIds() {
        // The update and task ids, and the segment name, reach the target unchanged, as these
        // echoed values show.
        assertEquals(5L, SelfUpgradeController.getStatusLog(5L).getLongValue("update"));
        assertEquals("5/dm", SelfUpgradeController.getSegmentLog(5L, "dm").getString(0));
        assertEquals(5L, SelfUpgradeController.listDMLog(5L).getLongValue(0));
        assertEquals(9L, SelfUpgradeController.getDMContentLog(5L, 9L).getLongValue("task"));
        assertEquals(9L, SelfUpgradeController.getDMLog(9L).getLongValue("task"));
    }

    @Test
    public void upgradeRecordsPage() {
        assertEquals(3, SelfUpgradeController.getUpgradeRecordCount());
        // The page arguments are forwarded, and the target's JSON array comes back as it is.
        assertEquals("[{\"id\":2},{\"id\":3}]", SelfUpgradeController.listUpgradeRecord(1, 5).toJSONString());
    }

    /**
     * getPatchDescription has no counterpart on the target, so the call throws
     * IllegalArgumentException.
     */
    @Test(expected = IllegalArgumentException.class)
    public void methodMissingOnTargetFails() {
        SelfUpgradeController.getPatchDescription();
    }

    @Test
    public void absentTargetIsLoggedAndCallsFailWithNullPointer() throws Exception {
        String name = SelfUpgradeController.class.getName();
        // This loader refuses the target class and defines the controller itself from the parent's
        // class bytes. The controller therefore resolves its target through this loader and meets
        // the refusal, while every other class is delegated to the parent as usual.
        ClassLoader hiding = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                if (n.equals("kd.bos.mc.selfupgrade.SelfUpgradeController")) {
                    throw new ClassNotFoundException(n);
                }
                if (!n.equals(name)) {
                    return super.loadClass(n, resolve);
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = getParent().getResourceAsStream(n.replace('.', '/') + ".class")) {
                    // The class file is copied byte by byte into the buffer that defineClass
                    // receives.
                    for (int b; (b = in.read()) >= 0; ) {
                        out.write(b);
                    }
                } catch (java.io.IOException e) {
                    throw new ClassNotFoundException(n, e);
                }
                return defineClass(n, out.toByteArray(), 0, out.size());
            }
        };
        try {
            // The call is made by reflection, so the NullPointerException arrives wrapped in
            // InvocationTargetException.
            hiding.loadClass(name).getMethod("getUpgradeRecordCount").invoke(null);
            throw new AssertionError();
        } catch (InvocationTargetException e) {
            assertTrue(e.getCause() instanceof NullPointerException);
        }
    }
}
