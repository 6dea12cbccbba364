/*
 * Runs at application start. It first builds a request context from the first tenant and first
 * account reported for the current environment, then instantiates and starts a fixed list of
 * starters by class name. The context setup runs once in a static initializer, and its errors are
 * only logged, so start still runs. Each starter is loaded in its own try block, so one failing
 * starter does not stop the rest.
 */
package kd.bos.mc.core.starter;

import java.util.List;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.mc.impl.LoginMCServiceZKImpl;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.framework.lifecycle.appstart.AppStarter;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.tenant.TenantInfo;

import org.slf4j.Logger;

public class MCAppStarter implements AppStarter {
    private static final Logger log = LoggerBuilder.getLogger(MCAppStarter.class);

    /**
     * Starters run in this array order; each must implement MCStarter and have an accessible
     * no-argument constructor for Class.newInstance.
     */
    private static final String[] STARTER_CLASS_NAMES = new String[]{
            "kd.bos.mc.upgrade.framework.manager.UpgradeStatusMaintenanceStarter",
            "kd.bos.mc.sec.ResourceScannerStarter",
            "kd.bos.mc.core.starter.CustomPropStarter"
    };

    static {
        try {
            initRequestContent();
        } catch (Throwable e) {
            log.error("MCAppStarter initRequestContent failed.", e);
        }
    }

    @Override
    public void start() {
        load();
    }

    /**
     * 加载所有 starter ，各自的加载逻辑，异常隔离，所有理论上1个实现的启动
     * 逻辑异常不应该影响整体的启动
     */
    private static void load() {
        for (String className : STARTER_CLASS_NAMES) {
            load0(className);
        }
    }

    private static void load0(String className) {
        // Throwable is caught rather than just Exception, so errors such as NoClassDefFoundError
        // from a starter's dependencies are logged and skipped too.
        try {
            MCStarter starter = (MCStarter) Class.forName(className).newInstance();
            starter.start();
        } catch (Throwable ex) {
            log.error("load {} starter failed", className, ex);
        }
    }

    private static void initRequestContent(){
        LoginMCServiceZKImpl zk = new LoginMCServiceZKImpl();
        List<TenantInfo> tenantInfos = zk.getWholeTenantsByCurrentEnv();
        // An empty tenant list becomes an empty Optional, which raises error 609 rather than an
        // index exception; the account list below is handled the same way.
        Optional<TenantInfo> tenantInfoOptional = Optional.ofNullable(tenantInfos.isEmpty() ? null : tenantInfos.get(0));
        if (!tenantInfoOptional.isPresent()) {
            throw new KDException(new ErrorCode(String.valueOf(609),
                    ResManager.loadKDString("升级状态维护构建上下文对象异常，无法获取tenantId", "MCAppStarter_0", "bos-mc-core", new Object[0])));
        }
        String tenantId = tenantInfoOptional.get().getId();
        List<Account> accounts = zk.getAllAccounts(tenantId);
        Optional<Account> accountOptional = Optional.ofNullable(accounts.isEmpty() ? null : accounts.get(0));
        if (!accountOptional.isPresent()) {
            throw new KDException(new ErrorCode(String.valueOf(609),
                    ResManager.loadKDString("升级状态维护构建上下文对象异常，无法获取accountId", "MCAppStarter_1", "bos-mc-core", new Object[0])));
        }
        RequestContext rc = RequestContext.create();
        rc.setTenantId(tenantId);
        rc.setAccountId(accountOptional.get().getAccountId());
    }
}
