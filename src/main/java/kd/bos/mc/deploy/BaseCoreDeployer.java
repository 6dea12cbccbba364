/*
 * Runs a fixed list of common-configuration deployer classes as one unit. Every public operation
 * goes through call, which loads each listed class by name, builds a new instance with this
 * object's sender and hands it to a handler. The instances are not kept, so initCustomKeys,
 * doDeploy and doReport each work on fresh objects. If a class cannot be loaded, built or cast, or
 * its handler throws, the failure is logged and skipped, so the remaining classes still run.
 */
package kd.bos.mc.deploy;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.deploy.service.McDeploySender;
import kd.bos.mc.service.ForBiddenService;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;

/**
 * 公共配置集合，
 *
 */
public class BaseCoreDeployer extends AbstractCoreDeployer {

    /**
     * Class names in the order they are processed; each needs a public constructor that takes only
     * a McDeploySender, and each must extend AbstractMcDeployer.
     */
    private static final List<String> SERVICE_LIST = new ArrayList<>();

    private static final Logger LOGGER = LoggerBuilder.getLogger(BaseCoreDeployer.class);

    static {
        SERVICE_LIST.add("kd.bos.mc.deploy.SystemConfigDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.LanguageDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.MonitorDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.KmsKeyDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.IsvInfoDeployer");
        SERVICE_LIST.add("kd.bos.mc.deploy.OpenApiDeployer");
        SERVICE_LIST.add("kd.bos.mc.upgrade.gray.MainAppGroupUtil");
        SERVICE_LIST.add("kd.bos.mc.upgrade.gray.PreMainAppGroupProcessor");
        SERVICE_LIST.add("kd.bos.mc.upgrade.gray.GrayStrategyProcessor");
        SERVICE_LIST.add("kd.bos.mc.upgrade.gray.GrayingAppGroupProcessor");
    }

    public BaseCoreDeployer(McDeploySender sender) {
        super(sender);
    }

    @Override
    public Set<String> initCustomKeys() {
        Set<String> keys = new HashSet<>();
        call(deployer -> keys.addAll(deployer.initCustomKeys()));
        // 过滤配置项 sys.portal.isUpdating
        keys.add("sys.portal.isUpdating");
        // 禁止下发配置项 .forbiddenprop
        keys.add(ForBiddenService.FORBIDDEN_SUFFIX);
        // The two fixed keys are added after the gathered ones; because this is a set, duplicates
        // collapse.
        return keys;
    }

    @Override
    public void doDeploy() throws Exception {
        call(AbstractMcDeployer::doDeploy);
    }

    @Override
    public String doReport() {
        // 汇总
        List<String> reports = new ArrayList<>(SERVICE_LIST.size());
        // Null or empty reports are dropped before the list is passed to doReport(reports) for
        // combining.
        call(deployer -> {
            String rep = deployer.doReport();
            if (StringUtils.isNotEmpty(rep)) {
                reports.add(rep);
            }
        });
        return doReport(reports);
    }

    /**
     * 反射实例化各公共配置部署类并逐一处理，单个失败只记录日志
     */
    void call(McDeployHandler handler) {
        McDeploySender sender = getSender();
        for (String className : SERVICE_LIST) {
            try {
                Class<?> clazz = Class.forName(className);
                Constructor<?> constructor = clazz.getConstructor(McDeploySender.class);
                AbstractMcDeployer deployer = (AbstractMcDeployer) constructor.newInstance(sender);
                handler.handle(deployer);
            } catch (Exception e) {
                // Only the exception message is logged, at info level, so the stack trace is not
                // recorded.
                LOGGER.info(String.format("Invoke %s failed: %s", className, e.getMessage()));
            }
        }
    }
}
