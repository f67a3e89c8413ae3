package kd.bos.print.core.model.widget;

import java.awt.Rectangle;

import kd.bos.print.core.model.widget.runner.IRunner;

/**
 * A widget of the print (output) model. Rectangles are in lom (0.1 mm), relative to the
 * widget's container: the page body, or the grid cell that holds it.
 */
public interface IPrintWidget {

    String getId();

    /**
     * The widget's own rectangle; changing it moves or resizes the widget.
     */
    Rectangle getRectangle();

    void setRectangle(Rectangle rectangle);

    /**
     * The most the widget may grow downward while it is output, in lom.
     */
    void setMaxHeightToAdjust(int maxHeightToAdjust);

    /**
     * The runner that outputs this widget, bound to it.
     */
    IRunner getRunner();

    /**
     * A copy that can be changed without changing this widget.
     */
    IPrintWidget copy();
}
