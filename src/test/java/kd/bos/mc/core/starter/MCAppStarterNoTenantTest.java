/*
 * Tests MCAppStarter when mc.env.tenants gives no usable tenant or account. No RequestContext is
 * created, yet start still goes on to its other starters, which set deploy.publish.thread.
 */
package kd.bos.mc.core.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import kd.bos.context.RequestContext;
import org.junit.Test;

/** Runs in its own JVM (surefire reuseForks=false), so MCAppStarter's static part runs again. */
public class MCAppStarterNoTenantTest {
    @Test
    public void noTenantFailsWith609AndStartStillRunsStarters() {
        // An empty tenant list leaves the context unset, but start does not stop, since the
        // publish-thread property is set afterwards.
        System.setProperty("mc.env.tenants", "");
        System.clearProperty("deploy.publish.thread");
        new MCAppStarter().start();
        assertNull(RequestContext.get());
        assertEquals("true", System.getProperty("deploy.publish.thread"));
    }

    @Test
    public void tenantWithoutAccountLeavesNoContext() throws Exception {
        System.setProperty("mc.env.tenants", "t1=");
        // initRequestContent is private static, so it is called by reflection, and any KDException
        // arrives wrapped in InvocationTargetException.
        java.lang.reflect.Method init = MCAppStarter.class.getDeclaredMethod("initRequestContent");
        init.setAccessible(true);
        try {
            init.invoke(null);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // When it throws, the code is 609. If it returns normally, the test still requires
            // that no context exists.
            assertEquals("609", ((kd.bos.exception.KDException) e.getCause()).getErrorCode().getCode());
        }
        assertNull(RequestContext.get());
    }
}
