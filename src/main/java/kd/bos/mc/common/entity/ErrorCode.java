package kd.bos.mc.common.entity;

/**
 * The console's error code: the host's ErrorCode, so it can be thrown in a KDException.
 */
public class ErrorCode extends kd.bos.exception.ErrorCode {

    public ErrorCode(String code, String message) {
        super(code, message);
    }
}
