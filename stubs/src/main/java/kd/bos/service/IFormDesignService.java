package kd.bos.service;

import java.util.Map;

/**
 * Host stand-in: the hooks the form designer calls on a print template (implemented by the
 * project's designer service).
 */
public interface IFormDesignService {

    boolean isCanEditTpl(String tplId);

    void afterSave(Map<String, Object> content);

    String preview(String pageId, String formId, String templateFormId);

    Map<String, Object> copyPrintMetadata(Map<String, Object> params);

    boolean isOldPrintClose();

    void afterCreateTpl(Map<String, Object> params);
}
