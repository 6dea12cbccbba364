/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.db.tx;

import kd.bos.db.DBStore;

/** A transaction scope: close() commits it, or rolls it back once markRollback() was called. */
public class TXHandle implements AutoCloseable {
    private final DBStore.Frame frame;

    TXHandle(DBStore.Frame frame) {
        this.frame = frame;
    }

    public void markRollback() {
        frame.rollback = true;
    }

    @Override
    public void close() {
        DBStore.end(frame);
    }
}
