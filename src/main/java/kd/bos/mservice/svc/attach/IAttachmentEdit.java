package kd.bos.mservice.svc.attach;

/**
 * 标记附件字段控件（AttachmentEdit），附件服务据此识别附件控件。
 */
public interface IAttachmentEdit {
}
