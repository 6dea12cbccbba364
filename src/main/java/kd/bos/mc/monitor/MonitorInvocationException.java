package kd.bos.mc.monitor;

/**
 * A call to the monitor service that failed or whose reply could not be used.
 */
public class MonitorInvocationException extends RuntimeException {

    public MonitorInvocationException(String message) {
        super(message);
    }

    public MonitorInvocationException(String message, Throwable cause) {
        super(message, cause);
    }
}
