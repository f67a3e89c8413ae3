package kd.bos.db.tx;

/**
 * Host stand-in: opens transaction scopes (see TXHandle).
 */
public final class TX {

    private TX() {
    }

    /** A scope apart from any transaction the caller holds. */
    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
