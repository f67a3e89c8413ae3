package kd.bos.print.core.model.ui.component;

import java.awt.Graphics2D;

/**
 * A view object that paints itself. Position and size are in pixels; painting draws at the
 * painter's own origin, so the caller translates the graphics by getX, getY first.
 */
public interface IPainter {

    /**
     * Called once before painting, to lay out the content.
     */
    void beforePainting();

    float getX();

    float getY();

    float getWidth();

    float getHeight();

    void painting(Graphics2D g, PainterInfo painterInfo);
}
