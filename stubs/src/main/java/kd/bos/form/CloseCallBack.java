package kd.bos.form;

/**
 * Host stand-in: what to call back when a form shown by a plug-in (or control) closes: the
 * plug-in's (or the opening view's control's) closedCallBack with this action id.
 */
public class CloseCallBack {

    private Object plugin;

    private String actionId;

    private String controlKey;

    public CloseCallBack() {
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public void setPlugin(Object plugin) {
        this.plugin = plugin;
    }

    public String getActionId() {
        return actionId;
    }

    public void setActionId(String actionId) {
        this.actionId = actionId;
    }

    /** The control of the opening view to call back (instead of a plug-in), or null. */
    public String getControlKey() {
        return controlKey;
    }

    public void setControlKey(String controlKey) {
        this.controlKey = controlKey;
    }
}
