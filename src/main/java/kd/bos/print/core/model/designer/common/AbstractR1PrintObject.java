package kd.bos.print.core.model.designer.common;

import java.awt.Rectangle;
import java.io.Serializable;

import kd.bos.print.core.ctrl.kdf.util.style.Style;

/**
 * Base of every object of a print design model. The bounds are in lom (0.1 mm), relative to the
 * container that holds the object.
 */
public abstract class AbstractR1PrintObject implements IElement, Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    // 控件标识
    private String key;
    // 控件类型，如 Text、Picture、DataGrid、LayoutGrid、RichText、Header、Footer
    private String type;
    private Rectangle bounds = new Rectangle();
    private Style style;
    private boolean printable = true;

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Never null; a new object has an empty rectangle at 0,0.
     */
    public Rectangle getBounds() {
        return bounds;
    }

    public void setBounds(Rectangle bounds) {
        this.bounds = bounds == null ? new Rectangle() : bounds;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    @Override
    public String toString() {
        return type + "[" + key + "]";
    }
}
