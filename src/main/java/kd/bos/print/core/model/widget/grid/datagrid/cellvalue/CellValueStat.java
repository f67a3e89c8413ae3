package kd.bos.print.core.model.widget.grid.datagrid.cellvalue;

/**
 * A cell showing a statistic of a field over the grid's data rows. The statistic value is kept
 * under the key "field_statType".
 */
public class CellValueStat extends CellValueField {

    private static final long serialVersionUID = 1L;

    private int statType;

    public CellValueStat() {
    }

    public CellValueStat(String field, int statType) {
        super(field);
        this.statType = statType;
    }

    public int getStatType() {
        return statType;
    }

    public void setStatType(int statType) {
        this.statType = statType;
    }
}
