package kd.bos.list;

/**
 * Host stand-in: whether a list column is a row number column (of the bills, or of the entry
 * rows).
 */
public enum SeqColumnType {
    None,
    EntitySeq,
    EntryEntitySeq
}
