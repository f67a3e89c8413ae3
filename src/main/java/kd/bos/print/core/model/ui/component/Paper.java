package kd.bos.print.core.model.ui.component;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * One printed sheet of the view model: its size in pixels and the painters placed on it, each at
 * its own pixel position on the sheet (margins included).
 */
public class Paper implements IPainter {

    private int width;
    private int height;
    private PainterInfo painterInfo;
    private final List<IPainter> painters = new ArrayList<>();

    public Paper(int width, int height, PainterInfo painterInfo) {
        this.width = width;
        this.height = height;
        this.painterInfo = painterInfo == null ? new PainterInfo() : painterInfo;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public float getX() {
        return 0;
    }

    @Override
    public float getY() {
        return 0;
    }

    public PainterInfo getPainterInfo() {
        return painterInfo;
    }

    public void addPainter(IPainter painter) {
        painters.add(painter);
    }

    public List<IPainter> getPainters() {
        return painters;
    }

    /**
     * Nothing to lay out for the sheet itself: each painter is prepared when the sheet paints it.
     */
    @Override
    public void beforePainting() {
    }

    /**
     * Prepares and paints every painter in the order added, each translated to its own position.
     * The graphics origin is the same afterwards.
     */
    @Override
    public void painting(Graphics2D g, PainterInfo info) {
        PainterInfo usedInfo = info == null ? painterInfo : info;
        for (IPainter painter : painters) {
            painter.beforePainting();
            Graphics2D child = (Graphics2D) g.create();
            try {
                child.translate(painter.getX(), painter.getY());
                painter.painting(child, usedInfo);
            } finally {
                child.dispose();
            }
        }
    }
}
