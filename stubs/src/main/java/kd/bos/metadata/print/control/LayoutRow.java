package kd.bos.metadata.print.control;

/**
 * Host stand-in: a row of a layout grid holding its cells; it may grow with its text
 * (autoAdjustHeight). The old engine of this host does not print layout grids.
 */
public class LayoutRow extends BaseContainer<LayoutCell> {

    private boolean autoAdjustHeight;

    public boolean isAutoAdjustHeight() {
        return autoAdjustHeight;
    }

    public void setAutoAdjustHeight(boolean autoAdjustHeight) {
        this.autoAdjustHeight = autoAdjustHeight;
    }
}
