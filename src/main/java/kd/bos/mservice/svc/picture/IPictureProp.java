package kd.bos.mservice.svc.picture;

/**
 * 标记图片字段的属性（PictureProp），图片服务据此识别图片字段。
 */
public interface IPictureProp {
}
