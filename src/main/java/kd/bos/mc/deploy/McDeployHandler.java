/*
 * A callback run on one deployer, usable as a lambda; it may throw any exception.
 */
package kd.bos.mc.deploy;

/**
 * 对单个部署类的处理
 */
@FunctionalInterface
public interface McDeployHandler {

    void handle(AbstractMcDeployer deployer) throws Exception;
}
