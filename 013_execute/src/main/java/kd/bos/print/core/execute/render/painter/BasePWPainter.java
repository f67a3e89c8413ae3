package kd.bos.print.core.execute.render.painter;

import java.awt.Graphics;
import java.awt.Graphics2D;

import kd.bos.print.core.execute.ExecuteWorkFactory;
import kd.bos.print.core.model.ui.component.IPainter;
import kd.bos.print.core.model.ui.component.PainterInfo;
import kd.bos.print.core.model.widget.AbstractPrintWidget;

/**
 * 打印控件的画板基类：绘制对象为一个输出控件，坐标为控件在页面正文(或容器)中的位置。
 * 缺省按控件的视图画板(W2V 导出)绘制；直接往 PdfTemplate 上画的画板(图片、二维码、富文本)覆盖 paint。
 *
 * @param <T> 控件类型
 */
public abstract class BasePWPainter<T extends AbstractPrintWidget> extends BasePainter<T> {

    @Override
    public void paint(Graphics g) {
        T widget = getPaintObj();
        if (widget == null) {
            return;
        }
        IPainter view = ExecuteWorkFactory.get().getW2VExporter().translate(widget);
        view.beforePainting();
        Graphics2D g2d = (Graphics2D) g.create();
        try {
            g2d.translate(view.getX(), view.getY());
            view.painting(g2d, new PainterInfo());
        } finally {
            g2d.dispose();
        }
    }
}
