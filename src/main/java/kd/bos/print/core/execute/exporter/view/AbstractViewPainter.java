package kd.bos.print.core.execute.exporter.view;

import kd.bos.print.core.model.ui.component.IPainter;

/**
 * 视图画板基类：位置与大小(像素)，位置相对于所在容器。
 */
public abstract class AbstractViewPainter implements IPainter {

    private final float x;
    private final float y;
    private final float width;
    private final float height;

    protected AbstractViewPainter(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public void beforePainting() {
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }
}
