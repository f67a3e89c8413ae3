/*
 * Shrinks each dynamic-paper page to fit its content. If the page has a footer, the footer is
 * moved to sit just under the lowest widget and then counts as the bottom. The page height becomes
 * that bottom edge, and a new print info with paper height equal to the bottom edge plus both
 * margins is passed on to the base addPage.
 */
package kd.bos.print.core.execute.compute;

import java.awt.Rectangle;

import kd.bos.print.core.ctrl.reportone.r1.print.common.R1PrintInfo;
import kd.bos.print.core.execute.render.RenderCaptain;
import kd.bos.print.core.execute.render.painter.PaintPaperInfo;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.PWidgetUtil;

public class DynamicPaperProcess extends PaperProcess {
    @Override
    public void addPage(RenderCaptain renderCaptain, PWPage pwPage, PaintPaperInfo paperInfo) throws InterruptedException {
        R1PrintInfo r1PrintInfo = paperInfo.getR1PrintInfo();
        // Pages on a non-dynamic paper keep their paper and are rendered as usual.
        if (!r1PrintInfo.isDynamicPaper()) {
            super.addPage(renderCaptain, pwPage, paperInfo);
            return;
        }
        AbstractPrintWidget footerWidget = PWidgetUtil.findFooterPage(pwPage);
        AbstractPrintWidget buttomWidget = PWidgetUtil.findButtomWidget(pwPage);
        if (footerWidget != null && buttomWidget != null) {
            Rectangle rectangle = footerWidget.getRectangle();
            int maxY2 = buttomWidget.getRectangle().y + buttomWidget.getRectangle().height;
            // Example: a bottom widget at y=400 with height 50 gives maxY2=450, so the footer
            // moves to y=450.
            rectangle.y = maxY2;
            buttomWidget = footerWidget;
        }
        PaintPaperInfo newPaintPaperInfo = paperInfo.copy();
        // The height set below goes on this new R1PrintInfo, not on the instance held by the
        // incoming paperInfo.
        R1PrintInfo newR1PrintInfo = new R1PrintInfo(r1PrintInfo);
        newPaintPaperInfo.setR1PrintInfo(newR1PrintInfo);
        if (buttomWidget == null) {
            // Example: with no widget found, a top margin of 20 and a bottom margin of 30 give a
            // page height of 50 and a paper height of 60.
            int pageHeight = newR1PrintInfo.getMarginTop() + newR1PrintInfo.getMarginBottom();
            pwPage.getRectangle().height = pageHeight;
            newR1PrintInfo.setPaperHeight(pageHeight + 10);
        } else {
            int maxY2 = buttomWidget.getRectangle().y + buttomWidget.getRectangle().height;
            // Example: a footer at y=450 with height 40 gives maxY2=490, so with margins of 20 and
            // 30 the paper height is 540 and the page height is 490.
            newR1PrintInfo.setPaperHeight(maxY2 + newR1PrintInfo.getMarginTop() + newR1PrintInfo.getMarginBottom());
            pwPage.getRectangle().height = maxY2;
        }
        super.addPage(renderCaptain, pwPage, newPaintPaperInfo);
    }
}
