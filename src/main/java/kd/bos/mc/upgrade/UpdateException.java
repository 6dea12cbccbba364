package kd.bos.mc.upgrade;

/**
 * An upgrade step that cannot go on.
 */
public class UpdateException extends RuntimeException {

    public UpdateException(String message) {
        super(message);
    }

    public UpdateException(String message, Throwable cause) {
        super(message, cause);
    }
}
