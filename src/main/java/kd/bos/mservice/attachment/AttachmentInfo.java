/*
 * Mutable data holder passed between the attachment controls and IAttachmentManagerService.
 * Callers fill the descriptive fields: source, owning bill, file data and timestamps. The service
 * may then read them and switch the boolean visibility and enable flags or the hidden-button list
 * before the data is sent. Every boolean starts true and the hidden-button list starts empty, so
 * an object nobody adjusts shows every button, visible and enabled. Accessors only get and set; no
 * value is checked, copied or derived.
 */
package kd.bos.mservice.attachment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 一个附件的描述，附件控件把它交给附件管理服务（IAttachmentManagerService）：所属单据和控件、文件信息，
 * 以及服务回写的按钮和控件的可见性、可用性（默认都为 true）。
 */
public class AttachmentInfo {
    /** 附件来源：附件面板或附件字段 */
    private AttachmentType attSourceType;
    /** 附件面板或附件字段的标识 */
    private String attKey;
    /** 单据实体编码 */
    private String entityNum;
    /** 单据内码（未保存的单据为空） */
    private String billPkId;
    /** 单据分录内码（字段不在分录上时为"0"或空） */
    private String billEntryPkId;
    /** 单据编号 */
    private String billno;
    /** 附件内码（bos_attachment 或 bd_attachment） */
    private Long attPkId;
    /** 扩展名 */
    private String ext;
    /** 文件名 */
    private String fileName;
    /** 文件大小（字节） */
    private long fileSize;
    /** 下载地址 */
    private String downloadUrl;
    /** 预览地址 */
    private String previewUrl;
    /** 备注 */
    private String mark;
    /** 应用标识 */
    private String appId;
    /** 文件所在的控件类型 */
    private FieldType fieldType;
    /** 控件标识 */
    private String fieldKey;
    /** 创建时间 */
    private Date createTime;
    /** 创建人 */
    private String createUserId;
    /** 修改时间 */
    private Date modifyTime;
    /** 客户端：web 或 mobile */
    private String client;
    /** 单据文件关系的同步状态（空为同步成功） */
    private SyncStatus syncStatus;
    /** 是否写单据文件关系 */
    private boolean writeMapping = true;
    /** 控件是否可见 */
    private boolean visible = true;
    /** 控件是否可用 */
    private boolean enable = true;
    /** 预览按钮是否可见 */
    private boolean visiablePreview = true;
    /** 下载按钮是否可见 */
    private boolean visiableDownload = true;
    /** 删除按钮是否可见 */
    private boolean visiableDelete = true;
    /** 重命名按钮是否可见 */
    private boolean visiableRename = true;
    /** 要隐藏的附件按钮的标识 */
    private List<String> hiddenBtn = new ArrayList<>();

    /**
     * Null until set; no default source is assumed, so readers must handle a missing value.
     */
    public AttachmentType getAttSourceType() {
        return attSourceType;
    }

    public void setAttSourceType(AttachmentType attSourceType) {
        this.attSourceType = attSourceType;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public String getEntityNum() {
        return entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    /**
     * The bill key is kept as text, so callers holding numeric keys convert them before setting.
     * It stays null until set.
     */
    public String getBillPkId() {
        return billPkId;
    }

    public void setBillPkId(String billPkId) {
        this.billPkId = billPkId;
    }

    public String getBillEntryPkId() {
        return billEntryPkId;
    }

    public void setBillEntryPkId(String billEntryPkId) {
        this.billEntryPkId = billEntryPkId;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    /**
     * Boxed Long, so null means the attachment key is not known yet. fileSize, by contrast, is a
     * primitive and reads 0 when never set.
     */
    public Long getAttPkId() {
        return attPkId;
    }

    public void setAttPkId(Long attPkId) {
        this.attPkId = attPkId;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public void setFieldType(FieldType fieldType) {
        this.fieldType = fieldType;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /**
     * Returns the stored Date object itself, so changing it through the returned reference also
     * changes this attachment info.
     */
    public Date getCreateTime() {
        return createTime;
    }

    /**
     * Keeps the caller's Date reference rather than a copy, so later changes to that Date show up
     * here too.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    /**
     * The same reference sharing as for createTime applies to modifyTime, in both the getter and
     * the setter.
     */
    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getClient() {
        return client;
    }

    public void setClient(String client) {
        this.client = client;
    }

    public SyncStatus getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(SyncStatus syncStatus) {
        this.syncStatus = syncStatus;
    }

    /**
     * Starts true, so the bill-file relation is written unless a caller turns it off explicitly
     * before the data reaches the service.
     */
    public boolean isWriteMapping() {
        return writeMapping;
    }

    public void setWriteMapping(boolean writeMapping) {
        this.writeMapping = writeMapping;
    }

    /**
     * Visible and enable are separate flags: a control can be shown yet disabled, or hidden while
     * still marked enabled.
     */
    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * The per-button flags are independent of visible; nothing in this class makes a hidden
     * control also hide its buttons.
     */
    public boolean isVisiablePreview() {
        return visiablePreview;
    }

    public void setVisiablePreview(boolean visiablePreview) {
        this.visiablePreview = visiablePreview;
    }

    public boolean isVisiableDownload() {
        return visiableDownload;
    }

    public void setVisiableDownload(boolean visiableDownload) {
        this.visiableDownload = visiableDownload;
    }

    public boolean isVisiableDelete() {
        return visiableDelete;
    }

    public void setVisiableDelete(boolean visiableDelete) {
        this.visiableDelete = visiableDelete;
    }

    public boolean isVisiableRename() {
        return visiableRename;
    }

    public void setVisiableRename(boolean visiableRename) {
        this.visiableRename = visiableRename;
    }

    /**
     * Returns the live list, so adding keys to it changes this object directly, without calling
     * the setter.
     */
    public List<String> getHiddenBtn() {
        return hiddenBtn;
    }

    /**
     * Replaces the list reference exactly as given, including null; getHiddenBtn then returns that
     * same value.
     */
    public void setHiddenBtn(List<String> hiddenBtn) {
        this.hiddenBtn = hiddenBtn;
    }
}
