package com.dornemex.bos.ctrl.print.ui.view;

import java.awt.Image;

import com.dornemex.bos.ctrl.print.ui.component.ImageCell;

/**
 * Host stand-in: the view that gives a picture box its picture when the page is written.
 */
public abstract class BasicPainterView {

    /** The picture to paint in the cell; null paints nothing. */
    public abstract Image getPaintImage(ImageCell cell);
}
