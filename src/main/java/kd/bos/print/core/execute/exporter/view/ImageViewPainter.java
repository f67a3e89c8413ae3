package kd.bos.print.core.execute.exporter.view;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

import kd.bos.print.core.ctrl.kdf.util.style.Style;
import kd.bos.print.core.ctrl.kdf.util.style.Styles;
import kd.bos.print.core.model.ui.component.PainterInfo;
import kd.bos.print.core.model.ui.view.StyleRender;

/**
 * 图片的视图：原始大小时从左上角画，超出部分剪掉；否则等比缩放到区域内，靠左上角。
 * 有边框时图片缩进边框线宽，再画边框。
 */
public class ImageViewPainter extends AbstractViewPainter {

    private final Image image;
    private final boolean originalSize;
    private final Style style;

    /**
     * @param image        图片，null 时只画边框
     * @param originalSize 按原始大小画
     * @param style        边框样式，可为 null
     */
    public ImageViewPainter(float x, float y, float width, float height, Image image, boolean originalSize,
            Style style) {
        super(x, y, width, height);
        this.image = image;
        this.originalSize = originalSize;
        this.style = style;
    }

    @Override
    public void painting(Graphics2D g, PainterInfo painterInfo) {
        int w = Math.round(getWidth());
        int h = Math.round(getHeight());
        int inset = 0;
        if (style != null && style.getBorder(Styles.Position.LEFT) != null
                && !style.getBorder(Styles.Position.LEFT).isNull()) {
            inset = Math.max(style.getBorderLineStyle(Styles.Position.LEFT).getWidth(), 0);
        }
        if (image != null) {
            drawImage(g, inset, inset, w - 2 * inset, h - 2 * inset);
        }
        StyleRender.drawBorders(0, 0, w, h, style, g);
    }

    private void drawImage(Graphics2D g, int x, int y, int w, int h) {
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        if (imageWidth <= 0 || imageHeight <= 0 || w <= 0 || h <= 0) {
            return;
        }
        Graphics2D ig = (Graphics2D) g.create(x, y, w, h);
        try {
            ig.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            if (originalSize) {
                ig.drawImage(image, 0, 0, imageWidth, imageHeight, null);
                return;
            }
            // 较大的比例决定缩放，保持宽高比
            double rate = Math.max((double) imageWidth / w, (double) imageHeight / h);
            int drawWidth = (int) Math.round(imageWidth / rate);
            int drawHeight = (int) Math.round(imageHeight / rate);
            ig.drawImage(image, 0, 0, Math.max(drawWidth, 1), Math.max(drawHeight, 1), null);
        } finally {
            ig.dispose();
        }
    }
}
