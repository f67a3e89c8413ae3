/*
 * Outputs a header or footer band so that the band and each widget inside it print on all pages.
 * The band is marked PrintAtPage.All, and each non-null child is marked InContainer. Each child
 * also gets the band's width and height as its container and is run with the same helper, before
 * the band itself is cached. A hidden band stops right after the before-output event, so neither
 * it nor its children are cached.
 */
package kd.bos.print.core.model.widget.runner;

import java.awt.Rectangle;

import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWFooter;
import kd.bos.print.core.model.widget.PrintAtPage;

/**
 * 页眉、页脚的执行器：其中的控件在页眉页脚内输出，页眉页脚放进每页都输出的控件池，
 * 排页时加到每一页上(页码等系统变量到那时按页计算)。
 */
public class HeaderFooterRunner extends AbstractRunner<PWFooter> {

    /**
     * 页眉页脚固定在设计位置，不随其他控件移动
     */
    @Override
    public void beginOutput(AbstractPrintWidget outputWidget) {
        outputWidget.setPrintAtPage(PrintAtPage.All);
        super.beginOutput(outputWidget);
    }

    @Override
    public void execute(IWidgetExecuteHelper helper) {
        this.helper = helper;
        PWFooter band = getOutputWidget();
        fireBeforeOutputWidget(band);
        if (band.isHide()) {
            return;
        }
        band.setPrintAtPage(PrintAtPage.All);
        Rectangle area = band.getRectangle();
        int width = area == null ? 0 : area.width;
        int height = area == null ? 0 : area.height;
        for (AbstractPrintWidget child : band.getChildren()) {
            if (child == null) {
                continue;
            }
            child.setPrintAtPage(PrintAtPage.InContainer);
            child.getContext().setContainerWidth(width);
            child.getContext().setContainerHeight(height);
            // A child may grow only down to the band's bottom: in a band 300 high, a child at y
            // 120 may adjust up to 180.
            child.getContext().setMaxHeightToAdjust(height - child.getRectangle().y);
            child.getRunner().execute(helper);
        }
        cacheOutput(band);
    }
}
