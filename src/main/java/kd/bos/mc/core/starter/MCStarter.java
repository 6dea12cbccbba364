package kd.bos.mc.core.starter;

/**
 * A starter that MCAppStarter loads by class name and runs at application start.
 */
public interface MCStarter {
    void start();
}
