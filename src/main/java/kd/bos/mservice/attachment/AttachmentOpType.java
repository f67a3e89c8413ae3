package kd.bos.mservice.attachment;

/**
 * 附件操作类型，附件管理服务（IAttachmentManagerService）在操作前后按它区分。
 */
public enum AttachmentOpType {
    /** 随单据保存 */
    Save,
    /** 上传 */
    Upload,
    /** 预览 */
    PreView,
    /** 下载 */
    Download,
    /** 删除 */
    Remove,
    /** 备注 */
    Mark,
    /** 重命名 */
    Rename
}
