package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Host stand-in: the configuration of a form: its entity, app and caption.
 */
public class FormConfig {

    private String entityTypeId;

    private String appId;

    private String bizAppNumber;

    private LocaleString caption;

    /** The entity (number) the form edits. */
    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    /** The id of the business app the form belongs to. */
    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The number of the business app the form belongs to. */
    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
