package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Host stand-in: the parameters a form view is opened with: form id, page ids, caption, opening
 * style, the caller's custom parameters and the callback run when it closes.
 */
public class FormShowParameter {

    /** The app the form was opened in. */
    private String appId;

    private String formId;

    private String pageId;

    private String parentPageId;

    private String caption;

    private final OpenStyle openStyle = new OpenStyle();

    private final Map<String, Object> customParams = new LinkedHashMap<>();

    private CloseCallBack closeCallBack;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The app the form's services run in: the app it was opened in, else the form's own. */
    public String getServiceAppId() {
        if (appId != null || FormMetadataCache.getFormDefinition(formId) == null) {
            return appId;
        }
        return getFormConfig().getAppId();
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    public void setCustomParams(Map<String, Object> params) {
        if (params != null) {
            customParams.putAll(params);
        }
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    /** The configuration of the form shown. */
    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(formId);
    }

    /** The key under which user settings of the page (grid columns ...) are kept. */
    public String getSettingKey() {
        return formId;
    }

    @Override
    public String toString() {
        return "form " + formId + " (" + openStyle + ")" + (caption == null ? "" : " \"" + caption + "\"")
                + (customParams.isEmpty() ? "" : " " + customParams);
    }
}
