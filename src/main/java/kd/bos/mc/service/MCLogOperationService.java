package kd.bos.mc.service;

/** The console's operation log. */
public class MCLogOperationService {

    private MCLogOperationService() {
    }

    /** The entity (and list form) of the operation log. */
    public static String getLogOperationEntityName() {
        return "mc_log_operation";
    }
}
