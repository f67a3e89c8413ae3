package kd.bos.print.core.execute.render.painter;

import java.awt.Graphics;

import kd.bos.print.core.model.widget.AbstractPrintWidget;

/**
 * 打印控件的画板基类：绘制对象为一个输出控件，坐标为控件在页面正文(或容器)中的位置。
 * 各画板覆盖 paint(视图画板按 W2V 导出绘制，图片、二维码、富文本直接往 PdfTemplate 上画)；此处的 paint 不画任何东西。
 *
 * @param <T> 控件类型
 */
public abstract class BasePWPainter<T extends AbstractPrintWidget> extends BasePainter<T> {

    @Override
    public void paint(Graphics g) {
    }
}
