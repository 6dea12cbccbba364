/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * A named lock. This stand-in holds its locks in the running process (the host's reach across its
 * cluster). close releases the lock when this instance holds it.
 */
public class DLock implements AutoCloseable {
    private static final ConcurrentMap<String, DLock> HELD = new ConcurrentHashMap<>();
    private final String key;

    private DLock(String key) {
        this.key = key;
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    /** Takes the lock without waiting; false when another instance holds it. */
    public boolean tryLock() {
        DLock holder = HELD.putIfAbsent(key, this);
        return holder == null || holder == this;
    }

    @Override
    public void close() {
        HELD.remove(key, this);
    }
}
