package kd.bos.mservice.attachment;

import java.util.Map;

/**
 * Host stand-in: the platform's attachment service (registered as "IAttachmentService"): the
 * tenant's attachment settings.
 */
public interface IAttachmentService {

    /** The attachment settings: "yzjpreview" (Boolean) turns on the mobile previewer. */
    Map<String, Object> getAttSetting();

    /** Whether downloads of stored files check the user's permission. */
    boolean checkFilePermission();

    /** Whether downloads of temp files check the user's permission. */
    boolean checkTempFilePermission();
}
