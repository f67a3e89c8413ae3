/*
 * A design page that keeps its child design objects in its own list, in the order they are added,
 * along with a header height and a footer height. The constructor sets the object type to "Page".
 */
package kd.bos.print.core.model.designer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.designer.common.AbstractR1PrintObject;

/**
 * A design page holding its design objects in design order.
 */
public class R1Page extends AbstractR1PrintObject implements IR1Page {

    private static final long serialVersionUID = 1L;

    /**
     * getChildren returns this list itself, so ReportModel.hasRichText walks it directly. Anything
     * added through the returned list becomes a child exactly as addChild would.
     */
    private List<AbstractR1PrintObject> children = new ArrayList<>();
    private int headerHeight;
    private int footerHeight;

    public R1Page() {
        // The type is fixed only at construction; setType is inherited and public, so it can still
        // be changed afterwards.
        setType("Page");
    }

    @Override
    public List<AbstractR1PrintObject> getChildren() {
        return children;
    }

    public void addChild(AbstractR1PrintObject child) {
        children.add(child);
    }

    @Override
    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    @Override
    public int getFooterHeight() {
        return footerHeight;
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }
}
