/*
 * Looks up the cached watermark for a form and, when one exists, returns the result of
 * WaterMarkCache.setWaterMarkText. A null lookup returns null without the text step.
 */
package kd.bos.mservice.svc.watermark;

import kd.bos.form.watermark.WaterMark;
import kd.bos.form.watermark.WaterMarkCache;

/**
 * 水印服务实现：按表单、应用、云、根节点逐级取缓存中的水印，并按当前用户填好水印文字
 * （用户姓名、姓名+手机号后4位、姓名+工号）。服务名 "IWaterMarkProxy"。
 */
public class WaterMarkProxyImpl implements IWaterMarkProxy {

    @Override
    public WaterMark loadFromCache(String formId) {
        // 取到的是缓存水印的复制品，按用户改写文字不影响缓存
        WaterMark waterMark = WaterMarkCache.loadFromCache(formId);
        return waterMark == null ? null : WaterMarkCache.setWaterMarkText(waterMark);
    }
}
