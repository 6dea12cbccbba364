/* Stand-in for the host platform that loads this plug-in (not part of the project). */
package kd.bos.db.tx;

import kd.bos.db.DBStore;

public class TX {
    private TX() {
    }

    /** A new transaction of its own, apart from the caller's. */
    public static TXHandle requiresNew() {
        return new TXHandle(DBStore.begin(false));
    }

    /** Runs outside any transaction: each statement commits at once. */
    public static TXHandle notSupported() {
        return new TXHandle(DBStore.begin(true));
    }
}
