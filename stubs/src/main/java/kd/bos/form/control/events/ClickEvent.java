package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * Host stand-in: a click on a control (the control is the source).
 */
public class ClickEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ClickEvent(Object source) {
        super(source);
    }
}
