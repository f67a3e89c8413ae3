package kd.bos.mservice.svc.attach;

/**
 * 标记附件面板控件（AttachmentPanel），附件服务据此识别附件控件。
 */
public interface IAttachmentPanel {
}
