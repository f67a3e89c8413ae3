package com.dornemex.bos.ctrl.print.ui.component;

import com.dornemex.bos.ctrl.reportone.r1.print.engine.widget.StyleAccess;

/**
 * Host stand-in: something painted on a page: its place in its parent and its size, in points
 * (1/72 inch), and its style (borders, background, text).
 */
public interface IPainter {

    void setPainterLocation(float x, float y);

    float getPainterX();

    float getPainterY();

    void setPainterSize(float width, float height);

    float getPainterWidth();

    float getPainterHeight();

    StyleAccess getStyle();

    void setStyle(StyleAccess style);
}
