package kd.bos.service.attachment.extend.permission;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.web.actions.utils.FilePremissionUtil;

/**
 * Host stand-in: hands out the file-permission extension; this host installs none, so the
 * default one applies the platform's own check (FilePremissionUtil.checkFilePremission) to the
 * requested URL and app, and turns its refusal into a result with the message.
 */
public final class FilePermissionExtensionFactory {

    private static final FilePermissionExtension DEFAULT = param -> {
        Map<String, Object> check = new HashMap<>();
        check.put("path", param.getUrl());
        check.put("appId", param.getAppId());
        check.put("fId", param.getfId());
        try {
            FilePremissionUtil.checkFilePremission(check);
            return new PermissionResult(true, null);
        } catch (KDException e) {
            return new PermissionResult(false, e.getMessage());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    };

    private FilePermissionExtensionFactory() {
    }

    public static FilePermissionExtension getFilePermissionExtension() {
        return DEFAULT;
    }
}
