package kd.bos.print.core.model.designer.grid;

/**
 * A cell of a design grid: fixed text, a formula, a field of the grid's (or another) data source,
 * or a statistic of a field over the grid's data rows. Cells are text objects and carry the same
 * formatting options.
 */
public class GridCell extends AbstractCell {

    private static final long serialVersionUID = 1L;

    /**
     * 不统计，取字段值
     */
    public static final int STAT_NONE = 0;

    /**
     * 合计
     */
    public static final int STAT_SUM = 1;

    /**
     * 空白
     */
    public static final int STAT_BLANK = 6;

    /**
     * 分组合计
     */
    public static final int STAT_GROUP_SUM = 18;

    // 统计方式，见 STAT_* 常量
    private int statType = STAT_NONE;

    public GridCell() {
        setType("Cell");
    }

    public int getStatType() {
        return statType;
    }

    public void setStatType(int statType) {
        this.statType = statType;
    }
}
