package kd.bos.orm.query;

/**
 * Host stand-in: asks a query with entry fields for one row per header. The host's queries
 * select header fields only where it is asked, so the option changes nothing here.
 */
public final class WithEntityEntryDistinctable {

    private static final WithEntityEntryDistinctable INSTANCE = new WithEntityEntryDistinctable();

    private WithEntityEntryDistinctable() {
    }

    public static WithEntityEntryDistinctable get() {
        return INSTANCE;
    }
}
