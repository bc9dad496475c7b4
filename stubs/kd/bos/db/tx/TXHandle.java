// Stand-in for the host platform's transaction handle: marked for rollback, its close puts the store back as
// it was when the transaction began.
package kd.bos.db.tx;

import kd.bos.servicehelper.Store;

public class TXHandle implements AutoCloseable {
    private final Object before = Store.snapshot();
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    @Override
    public void close() {
        if (rollback) {
            Store.restore(before);
        }
    }
}
