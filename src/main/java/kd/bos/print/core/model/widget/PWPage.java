package kd.bos.print.core.model.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the print model: the widgets of a design page, or, after output, of one printed
 * page. Its rectangle is the printable body of the paper; children are placed relative to it.
 */
public class PWPage extends AbstractPrintWidget implements IPrintWidgetContainer {

    private static final long serialVersionUID = 1L;

    private List<AbstractPrintWidget> children = new ArrayList<>();
    // 页眉高度
    private int headerHeight;
    // 页脚高度
    private int footerHeight;

    public PWPage() {
        setType("Page");
    }

    /**
     * The page's own list of AbstractPrintWidget children; adding to it adds a child. It is typed
     * raw so it can be handed on as a list of IPrintWidget as well.
     */
    @SuppressWarnings("rawtypes")
    @Override
    public List getChildren() {
        return children;
    }

    @SuppressWarnings("unchecked")
    public void setChildren(List<? extends AbstractPrintWidget> children) {
        this.children = children == null ? new ArrayList<>() : (List<AbstractPrintWidget>) children;
    }

    public void addChild(AbstractPrintWidget child) {
        children.add(child);
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setHeaderHeight(int headerHeight) {
        this.headerHeight = headerHeight;
    }

    public int getFooterHeight() {
        return footerHeight;
    }

    public void setFooterHeight(int footerHeight) {
        this.footerHeight = footerHeight;
    }

    /**
     * The children are copied too, into a list of the copy's own.
     */
    @Override
    public PWPage copy() {
        PWPage copy = (PWPage) super.copy();
        copy.children = PWFooter.copyChildren(children);
        return copy;
    }
}
