package kd.bos.metadata.print.control;

/**
 * Host stand-in: a data grid, bound to an entry (its data source): a title row, a detail row
 * printed once per entry row, and statistic rows under them (DataRow.rowType).
 */
public class DataGrid extends BaseGrid {
}
