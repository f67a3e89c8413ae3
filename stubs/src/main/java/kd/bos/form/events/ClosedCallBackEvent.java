package kd.bos.form.events;

import java.util.EventObject;

/**
 * Host stand-in: a form shown with a close callback was closed: the callback's action id and the
 * data the form returned to its parent.
 */
public class ClosedCallBackEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String actionId;

    private final transient Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
