package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;

/**
 * Host stand-in: the F7 list of a base-data field is about to open; a listener may change its
 * parameters or cancel it.
 */
public class BeforeF7SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final ListShowParameter formShowParameter;

    private final int row;

    private boolean cancel;

    public BeforeF7SelectEvent(Object source, ListShowParameter formShowParameter, int row) {
        super(source);
        this.formShowParameter = formShowParameter;
        this.row = row;
    }

    public ListShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** The entry row of the field, -1 for a header field. */
    public int getRow() {
        return row;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
