package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;

/**
 * Host stand-in: the form metadata, read from the same JSON definitions as the entities (every
 * /entities/*.json on the class path and the host runner's input key "entities", see
 * EntityMetadataCache). A definition may add the form's keys:
 * <pre>
 * "caption": "...",          the form's caption (default: "name", else the id)
 * "app": "app id", "appNumber": "app number",
 * "entity": "entity number",  the entity the form edits, when not its own id
 * "plugins": ["class", ...]  the form's own plug-ins (the form start adds them first)
 * "controls": {"key": "Label", ...}   controls that are not fields: a class name, simple (looked
 *                             up in the form control packages) or qualified
 * </pre>
 */
public final class FormMetadataCache {

    private FormMetadataCache() {
    }

    public static FormConfig getFormConfig(String formId) {
        JSONObject def = getFormDefinition(formId);
        if (def == null) {
            throw new KDBizException("表单元数据不存在：" + formId);
        }
        FormConfig config = new FormConfig();
        config.setEntityTypeId(def.getString("entity") != null ? def.getString("entity") : formId);
        config.setAppId(def.getString("app"));
        config.setBizAppNumber(def.getString("appNumber"));
        String caption = def.getString("caption") != null ? def.getString("caption") : def.getString("name");
        config.setCaption(new LocaleString(caption != null ? caption : formId));
        return config;
    }

    /** Host: the JSON definition of the form, or null when there is none. */
    public static JSONObject getFormDefinition(String formId) {
        return formId == null ? null : EntityMetadataCache.getDefinition(formId);
    }
}
