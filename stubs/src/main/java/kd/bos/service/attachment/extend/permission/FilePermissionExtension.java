package kd.bos.service.attachment.extend.permission;

/** Host stand-in: the extension point that decides whether the user may download a file. */
public interface FilePermissionExtension {

    PermissionResult checkPermission(FilePermissionParam param);
}
