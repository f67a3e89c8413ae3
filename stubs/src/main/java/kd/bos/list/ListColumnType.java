package kd.bos.list;

/**
 * Host stand-in: the kinds of list columns that are not plain field columns (their value is put
 * first in a header's extra information, where a field column puts its data type).
 */
public enum ListColumnType {
    ListColumnGroup(100),
    MergeColumn(101),
    DynamicTextList(102),
    VoucherNo(103),
    EntryEntitySeq(104);

    private final int value;

    ListColumnType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
