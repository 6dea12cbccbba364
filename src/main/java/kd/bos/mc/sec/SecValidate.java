package kd.bos.mc.sec;

/**
 * Checks a resource sync setup must pass before a client is made for it.
 */
public interface SecValidate {
    /**
     * @return true when the app store and the static resources are on the same machine
     */
    boolean sameSource();

    /**
     * @return true when the app store's kind of deployment is supported
     */
    boolean supportServer();
}
