/*
 * Converts a designer image control into a print image control. The target always gets a default
 * border and copies the bind type and display mode. When the source has no data source but has an
 * image key, the key is decrypted into a URL, stripped of a version parameter, and saved through
 * the BOS print business service. The returned resource id then becomes the target's bind field
 * under the "upload" bind type. Any exception during upload is recorded on the result as a
 * conversion error rather than thrown.
 */
package kd.bos.print.business.metedata.transformer.convert.support;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.metadata.print.control.Image;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.control.prop.Border;
import kd.bos.print.business.metedata.transformer.convert.ConversionException;
import kd.bos.print.business.metedata.transformer.convert.converter.ConvertResult;
import kd.bos.util.EncryptUtils;

/**
 * 图片元数据转换
 */
public class ImageConverter<S extends Image, T extends kd.bos.print.api.metedata.control.Image> extends BaseDsControlConverter<S, T> {

    @Override
    public Map<String, String> getConvertPairType() {
        // Declares the designer Image as the source type and the print API Image as the target
        // type.
        Map<String, String> convertPair = new HashMap<>(2);
        convertPair.put("sourceType", Image.class.getName());
        convertPair.put("targetType", kd.bos.print.api.metedata.control.Image.class.getName());
        return convertPair;
    }

    @Override
    public ConvertResult<T> convert(S source) {
        ConvertResult<T> convertResult = new ConvertResult<>();
        // Creates a fresh target before delegating, because the two-argument convert reads it from
        // the result.
        convertResult.setTarget((T) new kd.bos.print.api.metedata.control.Image());
        convert(source, convertResult);
        return convertResult;
    }

    /**
     * 图片解密 直接存入图片服务器 获取rcid 存入到目标图片
     * @param source
     * @param convertResult
     * @return
     */
    @Override
    public ConvertResult<T> convert(S source, ConvertResult<T> convertResult) {
        kd.bos.print.api.metedata.control.Image target = convertResult.getTarget();
        Border border = new Border();
        LocaleValue<Border> borderLocaleValue = new LocaleValue(border);
        target.setBorder(borderLocaleValue);
        target.setBindType(source.getBindType());
        target.setDisplayMode(source.getDisplayMode());
        try {
            //非数据源方式
            if (source.getDataSource() == null) {
                // Upload happens only for images without a data source and with a non-blank image
                // key.
                if (StringUtils.isNotBlank(source.getImageKey())) {
                    Map<String, Object> param = new HashMap();
                    param.put("url", this.coveterImgUrl(source.getImageKey()));
                    param.put("printtplid", source.getScript());
                    param.put("fileName", "图片.png");
                    // The "saveFile" service result is cast to long and used as the resource id
                    // stored in the bind field.
                    long rcId = (long) DispatchServiceHelper.invokeBOSServiceByAppId("bos",
                            "BosPrintBusinessService", "saveFile", new Object[]{param, false});
                    target.setBindType("upload");
                    target.setBindField(String.valueOf(rcId));
                    target.setKey("image");
                    target.setBindText(new LocaleValue("图片.png"));
                }
            }
        } catch (Exception ex) {
            convertResult.addError(new ConversionException(source.toString(), "格式异常",
                    "error", "图片转换异常", "图片转换异常", 0));
        }
        return convertResult;
    }

    /**
     * 解密图片地址，并去除版本参数
     */
    private String coveterImgUrl(String imageUrl) {

//解密
        try {
            // A failed decryption is ignored, so the original string is used as the URL.
            imageUrl = EncryptUtils.decrypt(imageUrl);
        } catch (Exception e) {
        }

        String newUrl = imageUrl;
        //去除部分图片路径后的无效参数
        if (newUrl.indexOf("?v=") > 0) {
            newUrl = newUrl.substring(0, newUrl.indexOf("?v="));
        }
        if (newUrl.indexOf("&v=") > 0) {
            newUrl = newUrl.substring(0, newUrl.indexOf("&v="));
        }
        return newUrl;

    }

    @Override
    public String getControlType() {
        return "Image";
    }
}
