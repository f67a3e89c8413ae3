package kd.bos.mservice.svc.picture;

/**
 * 标记图片控件（Image），图片服务据此识别图片控件。
 */
public interface IImage {
}
