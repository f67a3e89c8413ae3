package kd.bos.print.core.model.widget.context;

import java.io.Serializable;

/**
 * Run-time state of one widget while it is output: the size of the container it is laid out in
 * and how far it may still grow downward, all in lom (0.1 mm).
 */
public class WidgetExecuteContext implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private int containerWidth;
    private int containerHeight;
    private int maxHeightToAdjust;

    public int getContainerWidth() {
        return containerWidth;
    }

    public void setContainerWidth(int containerWidth) {
        this.containerWidth = containerWidth;
    }

    public int getContainerHeight() {
        return containerHeight;
    }

    public void setContainerHeight(int containerHeight) {
        this.containerHeight = containerHeight;
    }

    public int getMaxHeightToAdjust() {
        return maxHeightToAdjust;
    }

    public void setMaxHeightToAdjust(int maxHeightToAdjust) {
        this.maxHeightToAdjust = maxHeightToAdjust;
    }

    /**
     * An independent copy of the state.
     */
    public WidgetExecuteContext copy() {
        try {
            return (WidgetExecuteContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
