package kd.bos.entity.property;

/**
 * Host stand-in: the property of an entry that holds the rows of one of its sub-entries.
 */
public class SubEntryProp extends EntryProp {
}
