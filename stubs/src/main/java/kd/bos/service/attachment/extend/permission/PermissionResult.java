package kd.bos.service.attachment.extend.permission;

/** Host stand-in: the answer of a file-permission check, with the message for a refusal. */
public class PermissionResult {

    private final boolean hasPermission;
    private final String msg;

    public PermissionResult(boolean hasPermission, String msg) {
        this.hasPermission = hasPermission;
        this.msg = msg;
    }

    public boolean getHasPermission() {
        return hasPermission;
    }

    public String getMsg() {
        return msg;
    }
}
