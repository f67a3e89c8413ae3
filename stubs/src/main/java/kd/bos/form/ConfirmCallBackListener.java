package kd.bos.form;

/**
 * Host stand-in: whom to tell how the user answered a confirmation: the plug-in's confirmCallBack
 * with this call-back id.
 */
public class ConfirmCallBackListener {

    private final String callBackId;

    private final Object plugin;

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
