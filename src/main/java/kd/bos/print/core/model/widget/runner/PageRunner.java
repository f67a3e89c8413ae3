/*
 * Runs a design page in two steps. First it stores the page's header and footer heights in the
 * shared relative context. Then it passes a copy of the page's child list to the base
 * executeChildren, which gives children a container height that stops above the footer.
 */
package kd.bos.print.core.model.widget.runner;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidgetContainer;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.runner.util.RelativeContextUtils;

/**
 * 设计页的执行器：依次输出页面上的控件，各控件把输出缓存到相对布局上下文的输出页中。
 * 页眉、页脚高度记入上下文：新页上的内容从页眉下开始，到页脚上为止。
 */
public class PageRunner extends AbstractRunner<PWPage> {

    @Override
    public void execute(IWidgetExecuteHelper helper) {
        this.helper = helper;
        PWPage page = getOutputWidget();
        prepareContext(page);
        executeChildren(page, childrenOf(page));
    }

    /**
     * 页眉、页脚高度记入相对布局上下文
     */
    protected void prepareContext(PWPage page) {
        RelativeContext context = getRelativeContext();
        context.setHeaderHeight(RelativeContextUtils.getPageHeaderOrFooterHeight(page, true));
        context.setFooterHeight(RelativeContextUtils.getPageHeaderOrFooterHeight(page, false));
    }

    @SuppressWarnings("unchecked")
    protected List<IPrintWidget> childrenOf(PWPage page) {
        List<IPrintWidget> children = page.getChildren();
        // A fresh list is returned, so callers may remove entries (as the splice page runner does)
        // without touching the page's own list; a null child list yields an empty one.
        return children == null ? new ArrayList<>() : new ArrayList<>(children);
    }

    /**
     * 页面上的控件可用到页脚之上
     */
    @Override
    protected int getContainerHeight(IPrintWidgetContainer container) {
        Rectangle area = container.getRectangle();
        int height = area == null ? 0 : area.height;
        // Example: a page 2970 high with a 200 footer leaves 2770 for its widgets.
        return height - getRelativeContext().getFooterHeight();
    }
}
