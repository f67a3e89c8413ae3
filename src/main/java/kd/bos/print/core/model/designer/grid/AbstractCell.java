package kd.bos.print.core.model.designer.grid;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.designer.AbstractTextObject;
import kd.bos.print.core.model.designer.common.AbstractR1PrintObject;

/**
 * A cell of a design grid. It shows formatted text like a text object, bound or fixed, or holds
 * child design objects placed inside it.
 */
public abstract class AbstractCell extends AbstractTextObject {

    private static final long serialVersionUID = 1L;

    // 固定文本
    private String text;
    // 单元格内的子控件，坐标相对于单元格
    private List<AbstractR1PrintObject> children = new ArrayList<>();
    // 所在的合并块，未合并为null
    private MergeBlock mergeBlock;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * The cell's own child list, never null.
     */
    public List<AbstractR1PrintObject> getChildren() {
        return children;
    }

    public void addChild(AbstractR1PrintObject child) {
        children.add(child);
    }

    public MergeBlock getMergeBlock() {
        return mergeBlock;
    }

    public void setMergeBlock(MergeBlock mergeBlock) {
        this.mergeBlock = mergeBlock;
    }
}
