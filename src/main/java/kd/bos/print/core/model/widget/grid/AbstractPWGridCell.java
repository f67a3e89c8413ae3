package kd.bos.print.core.model.widget.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.designer.grid.MergeBlock;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidgetContainer;
import kd.bos.print.core.model.widget.PWText;
import kd.bos.print.core.model.widget.grid.datagrid.cellvalue.ACellValue;

/**
 * A cell of a print grid. It is a text widget, so it is formatted and output by the text runner,
 * and it may hold child widgets (such as a picture) placed relative to the cell. Its rectangle
 * only carries its size: the grid places cells by column widths and row heights.
 * <p>
 * The design cell of a grid also carries the state of a row split across pages: its output text
 * then holds the text still to print.
 */
public abstract class AbstractPWGridCell extends PWText implements IPrintWidgetContainer {

    private static final long serialVersionUID = 1L;

    // 取值规则：固定文本、字段或统计
    private ACellValue cellValue;
    private MergeType mergeType;
    private MergeBlock mergeBlock;
    private List<IPrintWidget> children = new ArrayList<>();
    // 文本实际占用的高度
    private int textHeight;
    // 格式化前的输出文本
    private String oriOutPutText;
    private boolean remainContent;
    // 是否子表格的单元格
    private boolean subCell;
    // 所在（设计）行的序号
    private int rowIndex;
    // 是否合并汇总
    private boolean mergeSummary;

    public ACellValue getCellValue() {
        return cellValue;
    }

    public void setCellValue(ACellValue cellValue) {
        this.cellValue = cellValue;
    }

    public MergeType getMergeType() {
        return mergeType;
    }

    public void setMergeType(MergeType mergeType) {
        this.mergeType = mergeType;
    }

    public MergeBlock getMergeBlock() {
        return mergeBlock;
    }

    public void setMergeBlock(MergeBlock mergeBlock) {
        this.mergeBlock = mergeBlock;
    }

    /**
     * The cell's own child list, never null.
     */
    @Override
    public List<IPrintWidget> getChildren() {
        return children;
    }

    public void addChild(IPrintWidget child) {
        children.add(child);
    }

    public int getTextHeight() {
        return textHeight;
    }

    public void setTextHeight(int textHeight) {
        this.textHeight = textHeight;
    }

    public String getOriOutPutText() {
        return oriOutPutText;
    }

    public void setOriOutPutText(String oriOutPutText) {
        this.oriOutPutText = oriOutPutText;
    }

    public boolean isRemainContent() {
        return remainContent;
    }

    public void setRemainContent(boolean remainContent) {
        this.remainContent = remainContent;
    }

    public boolean isSubCell() {
        return subCell;
    }

    public void setSubCell(boolean subCell) {
        this.subCell = subCell;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public boolean isMergeSummary() {
        return mergeSummary;
    }

    public void setMergeSummary(boolean mergeSummary) {
        this.mergeSummary = mergeSummary;
    }

    /**
     * Sets the cell to the given height, the height of its output row.
     */
    public void adjustHeight(int height) {
        if (getRectangle() != null) {
            getRectangle().height = height;
        }
    }

    /**
     * The copy gets a child list of its own holding the same child widgets: the runner lays the
     * children out in the copy and then empties the design cell's list.
     */
    @Override
    public AbstractPWGridCell copy() {
        AbstractPWGridCell copy = (AbstractPWGridCell) super.copy();
        copy.children = new ArrayList<>(children);
        return copy;
    }
}
