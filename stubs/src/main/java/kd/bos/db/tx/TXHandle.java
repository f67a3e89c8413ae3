package kd.bos.db.tx;

/**
 * Host stand-in: the scope of a transaction, closed by try-with-resources. The host database
 * stand-in commits every statement by itself, so the scope only marks the caller's intent.
 */
public class TXHandle implements AutoCloseable {

    TXHandle() {
    }

    /** Marks the transaction to be rolled back at close. */
    public void markRollback() {
    }

    @Override
    public void close() {
        // statements are already committed one by one
    }
}
