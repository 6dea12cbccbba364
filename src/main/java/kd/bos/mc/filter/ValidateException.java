package kd.bos.mc.filter;

/**
 * Thrown when the content of an archive breaks a rule, such as a refused entry name or size.
 */
public class ValidateException extends RuntimeException {
    public ValidateException(String message) {
        super(message);
    }
}
