package kd.bos.mc.core.upgrade;

/**
 * 升级日志: messages of one upgrade, by level.
 */
public interface UpgradeLogger {

    long getUpdateId();

    void info(String msg);

    void warn(String msg);

    void error(String msg);
}
