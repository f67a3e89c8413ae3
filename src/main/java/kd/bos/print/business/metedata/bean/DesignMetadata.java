/*
 * Plain bean for one print template row, carrying identity, naming, ownership, timestamps and the
 * template JSON as a string. createPrintTemplate fills every field for a new template, storing the
 * name both as a current-language string and as the multilingual value. Beyond getters and setters
 * it has no behavior, and the getters return the stored references as they are.
 */
package kd.bos.print.business.metedata.bean;

import java.util.Date;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * 打印模板（设计元数据，bos_print_meta / t_svc_printmeta）：data 为模板 JSON。
 */
public class DesignMetadata {

    /**
     * createPrintTemplate fills this from DB.genStringId on t_svc_printmeta.
     */
    private String id;
    /**
     * Set equal to id for a newly created template.
     */
    private String masterid;
    // 模板编码
    private String number;
    // 来源模板ID
    private String stplId;
    // 当前语言的名称
    private String name;
    // 多语言名称
    private ILocaleString lName;
    // 业务表单
    private String formId;
    /**
     * User IDs from RequestContext; for a new template creator and modifier are both the current
     * user.
     */
    private long creator;
    private long modifier;
    // A 旧格式，B 新格式
    private String type;
    private String bizappid;
    /**
     * A new template gets the same Date object for createtime and modifytime.
     */
    private Date createtime;
    private Date modifytime;
    /**
     * Organization ID taken from RequestContext at creation.
     */
    private long org;
    // 模板 JSON
    private String data;
    /**
     * createPrintTemplate sets this to "C".
     */
    private String status;
    // 1 启用
    private String enable;
    // 2 为新格式
    private String version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMasterid() {
        return masterid;
    }

    public void setMasterid(String masterid) {
        this.masterid = masterid;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getStplId() {
        return stplId;
    }

    public void setStplId(String stplId) {
        this.stplId = stplId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Accessor names keep the lowercase l of the field lName.
     */
    public ILocaleString getlName() {
        return lName;
    }

    public void setlName(ILocaleString lName) {
        this.lName = lName;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public long getCreator() {
        return creator;
    }

    public void setCreator(long creator) {
        this.creator = creator;
    }

    public long getModifier() {
        return modifier;
    }

    public void setModifier(long modifier) {
        this.modifier = modifier;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBizappid() {
        return bizappid;
    }

    public void setBizappid(String bizappid) {
        this.bizappid = bizappid;
    }

    public Date getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Date createtime) {
        this.createtime = createtime;
    }

    public Date getModifytime() {
        return modifytime;
    }

    public void setModifytime(Date modifytime) {
        this.modifytime = modifytime;
    }

    public long getOrg() {
        return org;
    }

    public void setOrg(long org) {
        this.org = org;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }


}
