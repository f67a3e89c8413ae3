package kd.bos.print.core.model.widget.grid.datagrid.cellvalue;

import java.io.Serializable;

/**
 * How a grid cell gets its value: fixed text ({@link CellValueText}), a field of the data row
 * ({@link CellValueField}) or a statistic over the rows ({@link CellValueStat}).
 */
public abstract class ACellValue implements Serializable {

    private static final long serialVersionUID = 1L;
}
