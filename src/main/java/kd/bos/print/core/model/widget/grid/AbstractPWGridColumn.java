/*
 * Holds a grid column's id, its width in lom and whether it is printable, which starts as true.
 */
package kd.bos.print.core.model.widget.grid;

import java.io.Serializable;

/**
 * A column of a print grid: its width in lom (0.1 mm).
 */
public abstract class AbstractPWGridColumn implements Serializable, Cloneable {

    private static final long serialVersionUID = 1L;

    private String id;
    private int width;
    private boolean printable = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public boolean isPrintable() {
        return printable;
    }

    public void setPrintable(boolean printable) {
        this.printable = printable;
    }

    public AbstractPWGridColumn copy() {
        try {
            // Object.clone copies the three fields. They are a String and two primitives, so
            // setting the copy's width or flag leaves the original column unchanged.
            return (AbstractPWGridColumn) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen while the class implements Cloneable.
            throw new IllegalStateException(e);
        }
    }
}
