/*
 * Returns the image to paint for a cell: its own image if present, else one loaded by key and kept
 * per painter, so each key loads once.
 */
package com.dornemex.bos.ctrl.print.ui.view;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import com.dornemex.bos.ctrl.print.ui.component.ImageCell;
import com.dornemex.bos.ctrl.reportone.r1.print.engine.exporter.impl.R1PPicture_W2V;

/**
 * 快速图片绘制：导出时不取图片，写页面时按图片键（地址）取图片；同一地址的图片只取一次。
 */
public class ImagePainter extends BasicPainterView {

    private final Map<String, Image> images = new HashMap<>();

    @Override
    public Image getPaintImage(ImageCell cell) {
        if (cell.getImage() != null) {
            return cell.getImage();
        }
        String key = cell.getImageKey();
        if (key == null || key.trim().isEmpty()) {
            return null;
        }
        // computeIfAbsent stores no null result, so a failed load is retried.
        return images.computeIfAbsent(key, k -> R1PPicture_W2V.loadImage(k));
    }
}
