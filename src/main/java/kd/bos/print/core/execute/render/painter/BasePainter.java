/*
 * Base for painters: it stores the object, context and paper info set through IPainter, and it
 * converts between the model unit lom, screen pixels and PDF points. Subclasses implement paint
 * and use the protected fields and conversion helpers directly.
 */
package kd.bos.print.core.execute.render.painter;

import java.awt.Graphics;

import com.dornemex.bos.ctrl.common.KDToolkit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.ctrl.kdf.util.style.StyleUtil;

/**
 * 画板基类：持有绘制对象、绘制上下文和纸张信息，并提供 lom、像素、点之间的换算。
 * lom 为 0.1 毫米(模型坐标)，像素按 KDToolkit.getCurrentDpi()(Graphics 坐标)，点为 1/72 英寸(PDF)。
 *
 * @param <T> 绘制对象类型
 */
public abstract class BasePainter<T> implements IPainter<T> {

    protected Log log = LogFactory.getLog(getClass());

    protected PaintPaperInfo paperInfo;

    protected PaintContext context;

    private T paintObj;

    @Override
    public void addPaintObj(T paintObj) {
        this.paintObj = paintObj;
    }

    @Override
    public T getPaintObj() {
        return paintObj;
    }

    @Override
    public void setPaintContext(PaintContext context) {
        this.context = context;
    }

    @Override
    public PaintContext getPaintContext() {
        return context;
    }

    @Override
    public void setPaperInfo(PaintPaperInfo paperInfo) {
        this.paperInfo = paperInfo;
    }

    @Override
    public PaintPaperInfo getPaperInfo() {
        return paperInfo;
    }

    @Override
    public abstract void paint(Graphics g);

    /**
     * lom 换像素，四舍五入到整数
     */
    protected int lomToPixel(double lom) {
        return StyleUtil.lomToPixel(lom);
    }

    /**
     * 像素换 lom
     */
    protected float pixelToLom(float pixel) {
        // The result depends on the current DPI; example: at 96 dpi, 96 pixels are one inch and
        // therefore LOM_PER_INCH lom.
        return (float) (pixel * StyleUtil.LOM_PER_INCH / KDToolkit.getCurrentDpi());
    }

    /**
     * 像素换点(1/72 英寸)
     */
    protected float pixelToPt(float pixel) {
        // Example: at 96 dpi, 96 pixels are one inch, which is 72 points.
        return (float) (pixel * 72.0 / KDToolkit.getCurrentDpi());
    }
}
