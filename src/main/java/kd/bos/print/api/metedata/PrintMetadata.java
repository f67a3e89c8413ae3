/*
 * Holds a new-style template: its identity, data source settings, paper and pages. Each page is a
 * flat list of controls whose nesting is given by parentId, as Control describes, and toString
 * turns the whole object into JSON text. The api PrintTask carries this class, while the
 * old-template path of the mvc PrintTask reads a different PrintMetadata from
 * kd.bos.metadata.form.
 */
package kd.bos.print.api.metedata;

import java.io.Serializable;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Paper;

/**
 * 新打印模板元数据: the template's paper and the controls of each page.
 */
public class PrintMetadata implements Serializable {

    private String id;
    private String key;// 模板编码
    /**
     * getLocaleValue returns the name for the current request language, else the zh_CN one, else
     * any stored one.
     */
    private LocaleValue<String> name;// 模板名称
    private String entityId;// 数据源实体
    private String formId;// 业务表单
    private String version;// "2" 为新格式
    private String type;
    /**
     * Kept as raw JSON text, like customDs and plugins; this class never parses these strings.
     */
    private String refDs;// 引用数据源 JSON
    private String customDs;// 自定义数据源
    private String plugins;// 打印插件 JSON
    private Paper paper;
    /**
     * The outer list is the pages in order; each inner list holds all controls of one page.
     */
    private List<List<Control>> pages;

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

    public LocaleValue<String> getName() {
        return name;
    }

    public void setName(LocaleValue<String> name) {
        this.name = name;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getRefDs() {
        return refDs;
    }

    public void setRefDs(String refDs) {
        this.refDs = refDs;
    }

    public String getCustomDs() {
        return customDs;
    }

    public void setCustomDs(String customDs) {
        this.customDs = customDs;
    }

    public String getPlugins() {
        return plugins;
    }

    public void setPlugins(String plugins) {
        this.plugins = plugins;
    }

    public Paper getPaper() {
        return paper;
    }

    public void setPaper(Paper paper) {
        this.paper = paper;
    }

    public List<List<Control>> getPages() {
        return pages;
    }

    public void setPages(List<List<Control>> pages) {
        this.pages = pages;
    }

    /** The template as the JSON text that is stored. */
    @Override
    public String toString() {
        // Uses fastjson's default serialization of the getters, so name comes out as a plain JSON
        // object keyed by language code and null properties are left out.
        return JSON.toJSONString(this);
    }
}
