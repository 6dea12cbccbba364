package kd.bos.mc.upgrade;

/**
 * The steps of an upgrade. Each step's log lines are kept under its code (FPROCESSCODE of
 * t_mc_deploy_log, at most 50 characters).
 */
public enum ProcessCode {
    VALIDATE("validate"),
    JAR_VERIFY("jarverify"),
    DEPLOY("deploy"),
    DM("dm"),
    META_REBUILD("metarebuild"),
    RESTART("restart");

    private final String processCode;

    ProcessCode(String processCode) {
        this.processCode = processCode;
    }

    public String getProcessCode() {
        return processCode;
    }
}
