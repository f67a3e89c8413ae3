package kd.bos.form.events;

import java.util.EventObject;

/**
 * Host stand-in: a form is about to close; a plug-in may cancel it.
 */
public class BeforeClosedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public BeforeClosedEvent(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
