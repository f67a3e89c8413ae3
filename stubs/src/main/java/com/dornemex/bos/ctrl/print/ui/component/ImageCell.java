package com.dornemex.bos.ctrl.print.ui.component;

import java.awt.Image;

import com.dornemex.bos.ctrl.helper.ExportContext;
import com.dornemex.bos.ctrl.print.ui.view.BasicPainterView;
import com.dornemex.bos.ctrl.print.ui.view.ImageCellView;

/**
 * Host stand-in: a picture box: the picture (or its key, a URL, for views that load it
 * themselves), how it fills the box (0 keep proportions, 1 stretch, 2 natural size), and the
 * view that gives the picture to paint: the export context's fast painter when the tenant has it
 * on, else an ImageCellView.
 */
public class ImageCell extends AbstractPainter {

    private String imageKey;
    private Image image;
    private int scale;
    private final BasicPainterView painterView;

    public ImageCell() {
        BasicPainterView fast = ExportContext.get().getImagePainter();
        painterView = fast != null ? fast : new ImageCellView();
    }

    public String getImageKey() {
        return imageKey;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public BasicPainterView getPainterView() {
        return painterView;
    }
}
