package kd.bos.mservice.svc.attach;

/**
 * 标记移动表格的附件列（AttachmentMobTableColumn），附件服务据此识别附件控件。
 */
public interface IAttachmentMobTableColumn {
}
