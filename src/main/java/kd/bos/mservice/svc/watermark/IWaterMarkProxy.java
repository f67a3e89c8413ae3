package kd.bos.mservice.svc.watermark;

import kd.bos.form.watermark.WaterMark;

/**
 * 水印服务：取表单配置的水印（表单、应用、云、根节点逐级查找，带缓存）。服务名 "IWaterMarkProxy"。
 */
public interface IWaterMarkProxy {

    /**
     * 取表单的水印。
     *
     * @param formId 表单ID
     * @return 水印，表单未配置可见水印时为null
     */
    WaterMark loadFromCache(String formId);
}
