package kd.bos.print.core.execute.exporter.view;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.model.ui.component.IPainter;
import kd.bos.print.core.model.ui.component.PainterInfo;

/**
 * 容器(页面、页眉页脚、表格、单元格)的视图：依次画其中的画板，各画板按自己相对容器的位置平移。
 */
public class ContainerViewPainter extends AbstractViewPainter {

    private final List<IPainter> painters = new ArrayList<>();

    public ContainerViewPainter(float x, float y, float width, float height) {
        super(x, y, width, height);
    }

    public void addPainter(IPainter painter) {
        if (painter != null) {
            painters.add(painter);
        }
    }

    public List<IPainter> getPainters() {
        return painters;
    }

    @Override
    public void painting(Graphics2D g, PainterInfo painterInfo) {
        for (IPainter painter : painters) {
            painter.beforePainting();
            Graphics2D child = (Graphics2D) g.create();
            try {
                child.translate(painter.getX(), painter.getY());
                painter.painting(child, painterInfo);
            } finally {
                child.dispose();
            }
        }
    }
}
