/*
 * Draws a barcode widget as a square image. It uses the widget's output map as the generator
 * config and sizes the code to the shorter side of the widget's rectangle. It reuses an image from
 * the shared cache when one exists, otherwise generates and caches one. It then centres the square
 * along the longer side.
 */
package kd.bos.print.core.execute.render.painter.pwpainer;

import com.google.zxing.BarcodeFormat;
import com.lowagie.text.Image;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.data.field.MapField;
import kd.bos.print.core.model.widget.barcode.PWBarcode;
import kd.bos.print.core.model.widget.barcode.QRCodeUtils;

public class QRCodePainter extends BaseImagePainter<PWBarcode> {

    private Log log = LogFactory.getLog(PicturePainter.class);

    @Override
    public void paint(Graphics g) {
        PWBarcode pwBarcode = getPaintObj();
        MapField mapField = (MapField) pwBarcode.getOutputValue();
        Map config = mapField.getValue();
        Rectangle rectangle = pwBarcode.getRectangle();
        int width = rectangle.width;
        int height = rectangle.height;

        boolean widthSmaller = width < height; // 给图片内容对象留白，不拉伸
        // The shorter side is used so the code is never stretched; a 100x60 rectangle gives a
        // 60x60 image.
        long drawWidth = widthSmaller ? width : height; // 图片实际显示大小

        // These entries are written into the widget's own config map before that map is passed to
        // the generator.
        config.put("suffix", "png");
        config.put("width", drawWidth);
        config.put("height", drawWidth);
        // barcodeType must name a BarcodeFormat constant exactly; an unknown name throws
        // IllegalArgumentException here, outside the try block below.
        BarcodeFormat format = Enum.valueOf(BarcodeFormat.class, config.get("barcodeType").toString());
        String barText = (String) config.get("barcode");
        // The key holds the format, the size and the text, so the same text at another size or
        // in another format is generated and cached separately.
        String imageKey = "QRCode-" + format + "-" + drawWidth + "-" + barText;
        Image image = getPaintContext().getShareResource().getImageShare().getImageFromCache(imageKey);
        if (image == null) {
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()){
                QRCodeUtils.generateBarcodePicture(os, format, config);
                image = Image.getInstance(os.toByteArray());
                // 缓存图片，下次要使用就直接拿
                getPaintContext().getShareResource().getImageShare().cacheImage(imageKey, image);
            } catch (Exception e) {
                // On failure nothing is drawn and nothing is cached, so the next paint with the
                // same key tries to generate the image again.
                log.error("生成二维码失败", e);
                return;
            }
        }
        float drawX = rectangle.x;
        float drawY = rectangle.y;
        // For the 100x60 case width is not smaller, so drawX moves by (100 - 60) / 2 = 20; an odd
        // difference loses the half unit to integer division.
        if (widthSmaller) {
            drawY += (height - drawWidth) / 2;
        } else {
            drawX += (width - drawWidth) / 2;
        }
        addImage(image, drawWidth, drawWidth, drawX, drawY);
    }
}
