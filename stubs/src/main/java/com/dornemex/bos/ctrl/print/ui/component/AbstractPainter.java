package com.dornemex.bos.ctrl.print.ui.component;

import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;

/**
 * Host stand-in: place, size and style of a painter.
 */
public abstract class AbstractPainter implements IPainter {

    private float x;
    private float y;
    private float width;
    private float height;
    private StyleAccess style = new StyleAccess();

    @Override
    public void setPainterLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public float getPainterX() {
        return x;
    }

    @Override
    public float getPainterY() {
        return y;
    }

    @Override
    public void setPainterSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public float getPainterWidth() {
        return width;
    }

    @Override
    public float getPainterHeight() {
        return height;
    }

    @Override
    public StyleAccess getStyle() {
        return style;
    }

    @Override
    public void setStyle(StyleAccess style) {
        this.style = style == null ? new StyleAccess() : style;
    }
}
