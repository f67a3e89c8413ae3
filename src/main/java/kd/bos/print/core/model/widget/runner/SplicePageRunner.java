package kd.bos.print.core.model.widget.runner;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.PWidgetUtil;
import kd.bos.print.core.model.widget.runner.util.RelativeContextUtils;

/**
 * 拼接打印的设计页执行器。
 * <p>
 * Grids handed over by the previous design page are output first, in place of this page's own
 * widgets with the same id: each stays at the place queued for it on the new page and resumes at
 * the record where it stopped. The page's other widgets follow. The skip flag set by a grid that
 * hands over is cleared before each widget, so it stops only that grid.
 */
public class SplicePageRunner extends PageRunner {

    @Override
    public void execute(IWidgetExecuteHelper helper) {
        this.helper = helper;
        PWPage page = getOutputWidget();
        prepareContext(page);
        SpliceRelativeContext context = (SpliceRelativeContext) getRelativeContext();
        List<AbstractPrintWidget> continued = context.takeNewPageWidgets();
        List<AbstractPrintWidget> paging = new ArrayList<>(context.getSplicePagingWidget());
        int containerWidth = page.getRectangle() == null ? 0 : page.getRectangle().width;
        int containerHeight = getContainerHeight(page);
        Set<String> continuedIds = new HashSet<>();
        for (AbstractPrintWidget widget : continued) {
            continuedIds.add(widget.getId());
            executeContinued(context, widget, paging, containerWidth, containerHeight);
        }
        List<IPrintWidget> children = childrenOf(page);
        children.removeIf(child -> child.getId() != null && continuedIds.contains(child.getId()));
        executeChildren(page, children);
        // 交接到本设计页的设计控件已用过
        context.getSplicePagingWidget().removeIf(paging::contains);
    }

    @Override
    protected void executeChild(AbstractPrintWidget child, int containerWidth, int containerHeight) {
        ((SpliceRelativeContext) getRelativeContext()).setSkipGrid(false);
        super.executeChild(child, containerWidth, containerHeight);
    }

    /**
     * 输出前一设计页交过来的表格：先按其设计控件的位置记录(其下方的控件按设计间距接在后面)，
     * 再留在排定的页和位置上接着输出。
     */
    private void executeContinued(SpliceRelativeContext context, AbstractPrintWidget widget,
            List<AbstractPrintWidget> paging, int containerWidth, int containerHeight) {
        context.setSkipGrid(false);
        Rectangle place = new Rectangle(widget.getRectangle());
        // 新页上已有内容(前一设计页放不下而移来的控件)时，接在其下方
        place.y = Math.max(place.y, PWidgetUtil.contentBottom(context.getPagePool().get(widget.getPageIndex())));
        AbstractPrintWidget designWidget = RelativeContextUtils.findById(paging, widget.getId());
        if (designWidget != null && designWidget.getRectangle() != null) {
            widget.setRectangle(new Rectangle(designWidget.getRectangle()));
            context.recordPosition(widget);
            widget.setRectangle(place);
        }
        widget.getContext().setContainerWidth(containerWidth);
        widget.getContext().setContainerHeight(containerHeight);
        widget.getContext().setMaxHeightToAdjust(containerHeight - place.y);
        context.setKeepPlaceWidget(widget);
        try {
            IRunner runner = widget.getRunner();
            runner.setRelativeContext(context);
            if (runner instanceof AbstractRunner) {
                ((AbstractRunner<?>) runner).beginOutput(widget);
            }
            runner.execute(helper);
        } finally {
            context.setKeepPlaceWidget(null);
        }
    }
}
