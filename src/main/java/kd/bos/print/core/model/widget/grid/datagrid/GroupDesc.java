package kd.bos.print.core.model.widget.grid.datagrid;

import java.io.Serializable;

/**
 * How the detail rows of a grid are grouped: by which field, and whether a new group starts a new
 * page.
 */
public class GroupDesc implements Serializable {

    private static final long serialVersionUID = 1L;

    private String groupField;
    // 分组值不同时分页
    private boolean dividePageWhenDifferent;

    public String getGroupField() {
        return groupField;
    }

    public void setGroupField(String groupField) {
        this.groupField = groupField;
    }

    public boolean isDividePageWhenDifferent() {
        return dividePageWhenDifferent;
    }

    public void setDividePageWhenDifferent(boolean dividePageWhenDifferent) {
        this.dividePageWhenDifferent = dividePageWhenDifferent;
    }
}
