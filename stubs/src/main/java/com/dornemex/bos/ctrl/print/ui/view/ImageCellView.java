package com.dornemex.bos.ctrl.print.ui.view;

import java.awt.Image;

import com.dornemex.bos.ctrl.print.ui.component.ImageCell;

/**
 * Host stand-in: the plain picture view: paints the picture the exporter put into the cell.
 */
public class ImageCellView extends BasicPainterView {

    @Override
    public Image getPaintImage(ImageCell cell) {
        return cell.getImage();
    }
}
