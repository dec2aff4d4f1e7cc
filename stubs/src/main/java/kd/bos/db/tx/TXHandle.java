// Stand-in for the platform: one participant in the thread's transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private final TX.State state;
    private boolean closed;

    TXHandle(TX.State state) {
        this.state = state;
    }

    public void markRollback() {
        state.rollback = true;
    }

    /** Leaves the transaction; the outermost handle commits it, or rolls it back when any handle was marked. */
    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.leave(state);
        }
    }
}
