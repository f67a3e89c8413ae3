package kd.bos.mservice.svc.attach;

/**
 * 标记附件字段的属性（AttachmentProp），附件服务据此识别附件字段。
 */
public interface IAttachmentProp {
}
