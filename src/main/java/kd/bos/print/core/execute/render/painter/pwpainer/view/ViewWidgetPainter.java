/*
 * Paints a print widget by having the W2V exporter from ExecuteWorkFactory turn it into a UI
 * component painter, then painting that component at its own offset.
 */
package kd.bos.print.core.execute.render.painter.pwpainer.view;

import java.awt.Graphics;
import java.awt.Graphics2D;

import kd.bos.print.core.execute.ExecuteWorkFactory;
import kd.bos.print.core.execute.render.painter.BasePWPainter;
import kd.bos.print.core.model.ui.component.IPainter;
import kd.bos.print.core.model.ui.component.PainterInfo;
import kd.bos.print.core.model.widget.AbstractPrintWidget;

public class ViewWidgetPainter extends BasePWPainter<AbstractPrintWidget> {

	/**
	 * One PainterInfo is shared by every instance and thread that uses this class.
	 */
	private static PainterInfo painterInfo = new PainterInfo();

	@Override
	public void paint(Graphics g) {
		Graphics2D g2d = (Graphics2D)g;
		AbstractPrintWidget widget = this.getPaintObj();
		IPainter iPainter = ExecuteWorkFactory.get().getW2VExporter().translate(widget);
		iPainter.beforePainting();
		float x = iPainter.getX();
		float y = iPainter.getY();
		// The translation is undone afterwards, so the caller's origin is unchanged for later
		// painting.
		g2d.translate(x,y);
		iPainter.painting(g2d,painterInfo);
		g2d.translate(-x,-y);
	}

}
