package kd.bos.mc.core.starter;

import static org.junit.Assert.assertEquals;

import kd.bos.context.RequestContext;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import org.junit.Test;

/**
 * Tests that MCAppStarter.start reads mc.env.tenants as "tenant=account,account;tenant=…", builds
 * the RequestContext from the first tenant and its first account, and then runs the other
 * starters.
 */
public class MCAppStarterTest {
    @Test
    public void startBuildsContextFromFirstTenantAndAccountThenRunsStarters() {
        System.setProperty("mc.env.tenants", "t1=a1,a2;t2=a3");
        System.clearProperty("deploy.publish.thread");
        AppStarter starter = new MCAppStarter();
        starter.start();
        assertEquals("t1", RequestContext.get().getTenantId());
        assertEquals("a1", RequestContext.get().getAccountId());
        assertEquals("true", System.getProperty("deploy.publish.thread"));
    }
}
