/*
 * Carries a background image and a fill-mode byte, and paintBackGround draws that image onto a
 * Graphics2D in one of three layouts. The image field is transient, so a serialized copy keeps
 * only the fill mode. Nothing is drawn for a null image or graphics, for an image whose size is
 * not yet known (AWT reports -1 while it loads), or for FILL_NONE and any unknown mode.
 */
package kd.bos.print.core.ctrl.print.config.ui;

import java.awt.Graphics2D;
import java.awt.Image;
import java.io.Serializable;

/**
 * 打印任务的页面设置：背景图及其铺放方式。坐标与尺寸为纸张上的像素。
 */
public class PageSetupModel implements Serializable {

    private static final long serialVersionUID = -1377522958637106287L;

    /**
     * 不画背景。
     */
    public static final byte FILL_NONE = 0;
    /**
     * 平铺。
     */
    public static final byte FILL_TILE = 1;
    /**
     * 居中，原尺寸。
     */
    public static final byte FILL_CENTER = 2;
    /**
     * 从纸张左上角开始，宽于纸张时按比例缩到纸宽。
     */
    public static final byte FILL_ORIGIN = 3;

    private transient Image backGround;

    private byte backGroundFillMode = FILL_NONE;

    public Image getBackGround() {
        return backGround;
    }

    public void setBackGround(Image backGround) {
        this.backGround = backGround;
    }

    public byte getBackGroundFillMode() {
        return backGroundFillMode;
    }

    public void setBackGroundFillMode(byte backGroundFillMode) {
        this.backGroundFillMode = backGroundFillMode;
    }

    /**
     * 按铺放方式在 width x height 的纸张上画背景图；没有背景图或方式为 FILL_NONE 时不画。
     */
    public void paintBackGround(Graphics2D g, int width, int height) {
        Image image = backGround;
        if (image == null || g == null) {
            return;
        }
        int imageWidth = image.getWidth(null);
        int imageHeight = image.getHeight(null);
        if (imageWidth <= 0 || imageHeight <= 0) {
            return;
        }
        switch (backGroundFillMode) {
            case FILL_TILE:
                // Tiles start at the origin and step by the image size, so the last row and column
                // may extend past width and height.
                for (int y = 0; y < height; y += imageHeight) {
                    for (int x = 0; x < width; x += imageWidth) {
                        g.drawImage(image, x, y, null);
                    }
                }
                break;
            case FILL_CENTER:
                g.drawImage(image, (width - imageWidth) / 2, (height - imageHeight) / 2, null);
                break;
            case FILL_ORIGIN:
                // Only shrinks: a 1200-wide image on 800-wide paper gives rate 0.667 and is drawn
                // 800 wide with its height scaled the same; a narrower image or a non-positive
                // width keeps rate 1.
                double rate = width > 0 && imageWidth > width ? (double) width / imageWidth : 1.0;
                g.drawImage(image, 0, 0, (int) Math.round(imageWidth * rate), (int) Math.round(imageHeight * rate),
                        null);
                break;
            default:
                break;
        }
    }
}
