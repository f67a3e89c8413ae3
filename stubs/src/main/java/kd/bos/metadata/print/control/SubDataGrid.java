package kd.bos.metadata.print.control;

/**
 * Host stand-in: a data grid bound to a sub-entry, placed in a cell of another grid. The old
 * engine of this host does not print it.
 */
public class SubDataGrid extends DataGrid {
}
