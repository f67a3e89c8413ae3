/*
 * Serializable settings bean for a watermark: plain fields with getters and setters, plus a
 * visibility test and a field-by-field copy. isVisible decides from the type code alone whether
 * anything is drawn. cloneObj gives callers a separate instance to edit, so the instance they
 * copied from keeps its values.
 */
package kd.bos.form.watermark;

import java.io.Serializable;

/**
 * 水印设置。Types and text types are the codes listed in WaterMarkCache, e.g. type "1" text,
 * "2" picture; text type "1" fixed text, "2" user name.
 */
public class WaterMark implements Serializable {

    /**
     * Fixed at 1L; a serialized form written with a different serialVersionUID is rejected when
     * read back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * 水印类型，"0" 不可见
     */
    private String type;

    /**
     * 水印文字类型
     */
    private String textType;

    private String text;

    /**
     * 图片地址(相对于站点地址)
     */
    private String picture;

    /**
     * 设置层级：root、cloud、app、object
     */
    private String level;

    private String objectId;

    /**
     * 字号，如 "12px"
     */
    private String fontSize;

    /**
     * 颜色，如 "#333"
     */
    private String color;

    /**
     * 不透明度，百分比
     */
    private int globalAlpha;

    /**
     * 插件水印(类型 "5")的插件配置 JSON
     */
    private String plugin;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTextType() {
        return textType;
    }

    public void setTextType(String textType) {
        this.textType = textType;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * globalAlpha is a primitive, so a watermark whose alpha was never set reports 0, not null.
     * The setter stores any int exactly as given.
     */
    public int getGlobalAlpha() {
        return globalAlpha;
    }

    public void setGlobalAlpha(int globalAlpha) {
        this.globalAlpha = globalAlpha;
    }

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }

    /**
     * A blank type or type "0" shows nothing.
     */
    public boolean isVisible() {
        // Traced cases: null gives false; "  " is empty after trim, so false; "0" gives false; "1"
        // or "2" gives true. Only type is consulted, so text or picture being empty does not hide
        // the watermark.
        return type != null && !type.trim().isEmpty() && !"0".equals(type);
    }

    /**
     * 复制一份，修改复制品(如按用户填写文字)不影响缓存中的水印
     */
    public WaterMark cloneObj() {
        // Copies every field one by one. Strings are immutable and globalAlpha is primitive, so
        // the copy shares no mutable state with the source. A field added to the class must also
        // be copied here, or clones will drop it.
        WaterMark copy = new WaterMark();
        copy.type = type;
        copy.textType = textType;
        copy.text = text;
        copy.picture = picture;
        copy.level = level;
        copy.objectId = objectId;
        copy.fontSize = fontSize;
        copy.color = color;
        copy.globalAlpha = globalAlpha;
        copy.plugin = plugin;
        return copy;
    }
}
