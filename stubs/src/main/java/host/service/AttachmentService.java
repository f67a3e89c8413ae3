package host.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mservice.attachment.IAttachmentService;
import kd.bos.session.SystemPropertyUtils;

/**
 * Host stand-in: the attachment service; its settings are the tenant parameters
 * attachment.checkFilePermission and attachment.checkTempFilePermission (default true) and
 * attachment.yzjpreview (default false).
 */
public class AttachmentService implements IAttachmentService {

    @Override
    public Map<String, Object> getAttSetting() {
        Map<String, Object> setting = new HashMap<>();
        setting.put("yzjpreview", setting("attachment.yzjpreview", false));
        return setting;
    }

    @Override
    public boolean checkFilePermission() {
        return setting("attachment.checkFilePermission", true);
    }

    @Override
    public boolean checkTempFilePermission() {
        return setting("attachment.checkTempFilePermission", true);
    }

    private static boolean setting(String key, boolean def) {
        String value = SystemPropertyUtils.getProptyByTenant(key, RequestContext.get().getTenantId());
        return value == null || value.trim().isEmpty() ? def : Boolean.parseBoolean(value.trim());
    }
}
