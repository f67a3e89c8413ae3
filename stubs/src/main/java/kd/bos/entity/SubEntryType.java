package kd.bos.entity;

/**
 * Host stand-in: the type of a sub-entry (rows under an entry row).
 */
public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
