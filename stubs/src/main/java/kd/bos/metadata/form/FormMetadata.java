package kd.bos.metadata.form;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Host stand-in: the design metadata of a form: its id, number (key), name, app and the id of
 * the entity it holds (for a print template, the form it prints).
 */
public class FormMetadata {

    private String id;

    private String key;

    private LocaleString name;

    private String bizappId;

    private String entityId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBizappId() {
        return bizappId;
    }

    public void setBizappId(String bizappId) {
        this.bizappId = bizappId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }
}
