package kd.bos.print.core.model.widget;

import java.util.ArrayList;
import java.util.List;

/**
 * The page header or page footer band, told apart by the type "Header" or "Footer". Its children
 * are placed relative to the band and are printed on every page.
 */
public class PWFooter extends AbstractPrintWidget implements IPrintWidgetContainer {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_HEADER = "Header";
    public static final String TYPE_FOOTER = "Footer";

    private List<AbstractPrintWidget> children = new ArrayList<>();

    public PWFooter() {
        setType(TYPE_FOOTER);
    }

    /**
     * True for a page header band, false for a footer.
     */
    public boolean isHeader() {
        return TYPE_HEADER.equals(getType());
    }

    @Override
    public List<AbstractPrintWidget> getChildren() {
        return children;
    }

    @SuppressWarnings("unchecked")
    public void setChildren(List<? extends AbstractPrintWidget> children) {
        this.children = children == null ? new ArrayList<>() : (List<AbstractPrintWidget>) children;
    }

    public void addChild(AbstractPrintWidget child) {
        children.add(child);
    }

    /**
     * The children are copied too.
     */
    @Override
    public PWFooter copy() {
        PWFooter copy = (PWFooter) super.copy();
        copy.children = copyChildren(children);
        return copy;
    }

    static List<AbstractPrintWidget> copyChildren(List<? extends AbstractPrintWidget> children) {
        List<AbstractPrintWidget> copies = new ArrayList<>(children == null ? 0 : children.size());
        if (children != null) {
            for (AbstractPrintWidget child : children) {
                copies.add(child == null ? null : child.copy());
            }
        }
        return copies;
    }
}
