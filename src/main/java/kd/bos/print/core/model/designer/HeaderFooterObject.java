package kd.bos.print.core.model.designer;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.designer.common.AbstractR1PrintObject;
import kd.bos.print.core.model.designer.common.IContainer;

/**
 * The page header or page footer band of a design page, told apart by the type "Header" or
 * "Footer". It is printed on every page; its children are placed relative to the band.
 */
public class HeaderFooterObject extends AbstractR1PrintObject implements IContainer {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_HEADER = "Header";
    public static final String TYPE_FOOTER = "Footer";

    private List<AbstractR1PrintObject> children = new ArrayList<>();

    public HeaderFooterObject() {
        this(false);
    }

    public HeaderFooterObject(boolean header) {
        setType(header ? TYPE_HEADER : TYPE_FOOTER);
    }

    public boolean isHeader() {
        return TYPE_HEADER.equals(getType());
    }

    /**
     * The band's own child list, never null.
     */
    @Override
    public List<AbstractR1PrintObject> getChildren() {
        return children;
    }

    public void addChild(AbstractR1PrintObject child) {
        children.add(child);
    }
}
