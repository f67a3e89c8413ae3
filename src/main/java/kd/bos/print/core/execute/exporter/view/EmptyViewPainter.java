package kd.bos.print.core.execute.exporter.view;

import java.awt.Graphics2D;

import kd.bos.print.core.model.ui.component.PainterInfo;

/**
 * 什么也不画：隐藏、不打印或没有视图的控件。
 */
public class EmptyViewPainter extends AbstractViewPainter {

    public EmptyViewPainter(float x, float y, float width, float height) {
        super(x, y, width, height);
    }

    @Override
    public void painting(Graphics2D g, PainterInfo painterInfo) {
    }
}
