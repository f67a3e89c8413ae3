package kd.bos.list;

/**
 * Host stand-in: a column of operation links (no data).
 */
public class ListOperationColumn extends ListColumn {
}
