/*
 * Resolves a picture widget's image and sizes it. After the before-output event, a value set by a
 * plugin wins; otherwise the current row's bound field or the widget's design value is used, and
 * either is turned into an ImageField. When that field has a non-blank address, loadImage fetches
 * and decodes the bytes, records the image size in lom on the field and may grow the widget, which
 * is then cached. A hidden widget is only ended, not cached.
 */
package kd.bos.print.core.model.widget.runner;

import java.awt.Image;
import java.awt.Rectangle;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.core.ctrl.reportone.r1.common.designercore.util.Util;
import kd.bos.print.core.ctrl.reportone.r1.print.common.ImageUtil;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.ImageField;
import kd.bos.print.core.model.widget.PWPicture;

/**
 * 图片控件的执行器：输出值为图片地址的 ImageField(绑定字段取当前行的值，否则为设计时的图片)，
 * 取到图片时记下其内容和大小(lom)。允许调整高度时，图片按控件宽度(原始大小时按原高)
 * 放不下的部分让控件长高，至多到可调整的高度。
 */
public class PictureRunner extends AbstractRunner<PWPicture> {

    @Override
    public void execute(IWidgetExecuteHelper helper) {
        this.helper = helper;
        PWPicture picture = getOutputWidget();
        Field designValue = picture.getOutputValue();
        fireBeforeOutputWidget(picture);
        if (picture.isHide()) {
            endOutput(picture);
            return;
        }
        // 插件给出的输出值优先
        Field pluginValue = picture.getOutputValue() != designValue ? picture.getOutputValue() : null;
        ImageField imageField = pluginValue != null ? toImageField(pluginValue) : getImageField(picture);
        // The resolved field replaces the design value even when it is null.
        picture.setOutputValue(imageField);
        if (imageField != null && StringUtils.isNotBlank(imageField.getValue())) {
            loadImage(picture, imageField);
        }
        cacheOutput(picture);
        endOutput(picture);
    }

    /**
     * 图片字段：绑定了数据源时为字段值(图片字段，或作为地址的文本)，否则为控件原有的输出值
     */
    protected ImageField getImageField(PWPicture picture) {
        Field value = picture.getOutputValue();
        String ds = picture.getDatasource();
        if (StringUtils.isNotBlank(ds) && StringUtils.isNotBlank(picture.getBindField())) {
            value = getDataHelper(helper, ds).getFieldValue(ds, picture.getBindField());
        }
        return toImageField(value);
    }

    private static ImageField toImageField(Field value) {
        if (value == null || value.getValue() == null || StringUtils.isBlank(value.getValue().toString())) {
            // 空值不是图片，什么都不画
            return null;
        }
        // Any other field type is taken as an address: its value's text becomes a new ImageField.
        return value instanceof ImageField ? (ImageField) value : new ImageField(value.getValue().toString());
    }

    private void loadImage(PWPicture picture, ImageField imageField) {
        byte[] imageByte = imageField.getImageByte();
        // Bytes already on the field are used as they are; otherwise they are fetched through the
        // data helper using the field's value as the key.
        if (imageByte == null) {
            imageByte = helper.getDataHelper().getImageByte(imageField.getValue());
        }
        Image image = ImageUtil.makeImage(imageByte);
        // If the bytes do not decode to an image, nothing is stored on the field and the widget
        // keeps its height.
        if (image == null) {
            return;
        }
        imageField.setImageByte(imageByte);
        int width = Util.pixel2Lom(image.getWidth(null));
        int height = Util.pixel2Lom(image.getHeight(null));
        imageField.setWidth(width);
        imageField.setHeight(height);
        // A zero width would divide by zero in the scaled height below.
        if (!picture.isAdjustHeight() || width <= 0) {
            return;
        }
        Rectangle rectangle = picture.getRectangle();
        // When scaled, the needed height keeps the aspect ratio at the widget's width, rounded up:
        // a 1000 by 500 lom image in a 400 wide widget needs ceil(400*500/1000) = 200.
        int needHeight = picture.getScaleType() == PWPicture.SCALE_NONE ? height
                : (int) Math.ceil((double) rectangle.width * height / width);
        int maxHeight = picture.getContext().getMaxHeightToAdjust();
        if (needHeight > rectangle.height) {
            // The widget grows only if maxHeightToAdjust leaves room beyond its current height,
            // and never past it: with height 150, need 200 and max 180 it becomes 180; with max
            // 120 it stays 150.
            rectangle.height = maxHeight > rectangle.height ? Math.min(needHeight, maxHeight) : rectangle.height;
        }
    }
}
