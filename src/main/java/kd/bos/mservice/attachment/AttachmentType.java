/*
 * Two constants naming where an attachment comes from: a panel or a field.
 */
package kd.bos.mservice.attachment;

/**
 * 附件来源：附件面板或附件字段。
 */
public enum AttachmentType {
    attachmentpanel,
    attachmentfield
}
