/*
 * Each deployer names the config keys it pushes, deploys them and reports on them; shared helpers
 * join the reports and prefix common key names.
 */
package kd.bos.mc.deploy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.mc.deploy.service.McDeploySender;

/**
 * 配置下发基类：自定义配置项、发布与发布报告
 */
public abstract class AbstractMcDeployer {

    /**
     * 本部署类下发的配置项，集群配置对比时按后缀排除
     */
    public abstract Set<String> initCustomKeys();

    public abstract void doDeploy() throws Exception;

    public abstract String doReport();

    /**
     * 汇总各部署类的报告，每项一行
     */
    public String doReport(List<String> reports) {
        // An empty list yields an empty string.
        return String.join(System.lineSeparator(), reports);
    }

    /**
     * 公共配置项在配置中心的路径后缀
     */
    public List<String> getCustomKeys(String... keys) {
        List<String> customKeys = new ArrayList<>(keys.length);
        for (String key : keys) {
            // Each key gets the McDeploySender.COMMON_PROP prefix, in input order.
            customKeys.add(McDeploySender.COMMON_PROP + key);
        }
        return customKeys;
    }
}
