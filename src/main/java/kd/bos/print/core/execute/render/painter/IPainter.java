package kd.bos.print.core.execute.render.painter;

import java.awt.Graphics;

/**
 * 画板：把一个绘制对象(整张纸或一个控件)画到 Graphics 上。
 * Painters are shared and reused (see PainterFactory), so the object, context and paper info are
 * set again before every paint.
 *
 * @param <T> 绘制对象类型
 */
public interface IPainter<T> {

    /**
     * 设置要绘制的对象
     */
    void addPaintObj(T paintObj);

    T getPaintObj();

    /**
     * 绘制上下文：共享资源及当前页的 PdfTemplate
     */
    void setPaintContext(PaintContext context);

    PaintContext getPaintContext();

    /**
     * 纸张信息：纸张设置、模板名、水印
     */
    void setPaperInfo(PaintPaperInfo paperInfo);

    PaintPaperInfo getPaperInfo();

    /**
     * 绘制。Graphics 的单位为像素，原点为绘制对象所在容器(纸张或页面正文)的左上角。
     */
    void paint(Graphics g);
}
