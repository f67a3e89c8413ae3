/*
 * Base of the widget runners: it holds the execute helper, the widget being output and the
 * relative layout context. It supplies the begin, cache and end steps that a page widget's output
 * passes through. executeChild calls beginOutput before the child's own execute, and that execute
 * is expected to call cacheOutput and endOutput, as BarcodeRunner does. All three steps do nothing
 * when no relative context is bound, the widget is null or it is not a canvas widget. Plugin
 * events reach the plugin proxy of ExecuteContext.get().
 */
package kd.bos.print.core.model.widget.runner;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.ctrl.reportone.r1.print.engine.IWidgetExecuteHelper;
import kd.bos.print.core.data.field.Field;
import kd.bos.print.core.data.field.TextField;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.AbstractPrintWidgetText;
import kd.bos.print.core.model.widget.IPrintWidget;
import kd.bos.print.core.model.widget.IPrintWidgetContainer;
import kd.bos.print.core.model.widget.PrintAtPage;
import kd.bos.print.core.plugin.PrintPluginProxy;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;

/**
 * 执行器基类：绑定控件、相对布局上下文，管理一次输出的开始、缓存、结束。
 * <p>
 * A runner is cached per widget class and thread (RunnerFactory), so everything it keeps is
 * rebound with setWidget. A widget on the page (canvas widget) is positioned and cached through
 * the relative context; a widget inside a container (a grid cell) is only filled in place.
 *
 * @param <T> 输出的控件类型
 */
public abstract class AbstractRunner<T extends AbstractPrintWidget> implements IRunner {

    /**
     * 执行辅助(取数、计算表达式)，execute 时传入
     */
    protected IWidgetExecuteHelper helper;

    /**
     * 正在输出的控件
     */
    protected T outputWidget;

    private RelativeContext relativeContext;

    @SuppressWarnings("unchecked")
    @Override
    public void setWidget(IPrintWidget widget) {
        // The cast to T is unchecked because of erasure, so a widget of the wrong class fails only
        // later, where a subclass uses outputWidget as its concrete type.
        this.outputWidget = (T) widget;
    }

    public T getOutputWidget() {
        return outputWidget;
    }

    @Override
    public void setRelativeContext(RelativeContext relativeContext) {
        this.relativeContext = relativeContext;
    }

    public RelativeContext getRelativeContext() {
        return relativeContext;
    }

    /**
     * 开始输出：页面上的控件先按设计位置记录，再按其上方的参考控件重新定位(纵向)，
     * 可向下调整的高度随之按新的Y重算。每页控件(PrintAtPage.All)留在设计位置。
     */
    public void beginOutput(AbstractPrintWidget outputWidget) {
        RelativeContext context = getRelativeContext();
        if (context == null || outputWidget == null || !outputWidget.isCanvasWidget()) {
            return;
        }
        // The design position is recorded before scanRelative can move the rectangle, so the
        // context keeps the position the widget was designed at.
        context.recordPosition(outputWidget);
        if (outputWidget.getPrintAtPage() != PrintAtPage.All) {
            context.scanRelative(outputWidget);
        }
        int containerHeight = outputWidget.getContext().getContainerHeight();
        if (containerHeight > 0) {
            // Recomputed from the relocated y. For example, a container height of 2970 with a new
            // y of 500 gives 2470. When the container height is 0, the value set earlier by
            // executeChild stays.
            outputWidget.getContext().setMaxHeightToAdjust(containerHeight - outputWidget.getRectangle().y);
        }
    }

    /**
     * 触发控件输出前插件事件；没有插件时为null
     */
    protected BeforeOutputWidgetEvent<AbstractPrintWidget> fireBeforeOutputWidget(AbstractPrintWidget widget) {
        PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        if (pluginProxy == null) {
            return null;
        }
        BeforeOutputWidgetEvent<AbstractPrintWidget> evt = new BeforeOutputWidgetEvent<>(widget);
        // The event is returned so the caller can read what plugins changed; null means no plugin
        // proxy exists.
        pluginProxy.fireBeforeOutputWidget(evt);
        return evt;
    }

    /**
     * 缓存前的处理：默认触发控件输出后插件事件，插件给出的值写回控件。
     * 每页控件在拼到各页时才触发(见页面计算)，这里不触发。
     */
    protected void beforeCacheOutput(AbstractPrintWidget outputWidget) {
        if (outputWidget.getPrintAtPage() == PrintAtPage.All) {
            return;
        }
        PrintPluginProxy pluginProxy = ExecuteContext.get().getPluginProxy();
        if (pluginProxy == null) {
            return;
        }
        AfterOutputWidgetEvent<AbstractPrintWidget> evt = new AfterOutputWidgetEvent<>(outputWidget);
        pluginProxy.fireAfterOutputWidget(evt);
        Field modifyValue = evt.getModifyValue();
        if (modifyValue == null) {
            return;
        }
        // A text widget given a text field gets the field's raw value, cast to String, as its
        // output text. Every other pairing replaces the whole output value.
        if (outputWidget instanceof AbstractPrintWidgetText && modifyValue instanceof TextField) {
            ((AbstractPrintWidgetText) outputWidget).setOutputText((String) modifyValue.getValue());
        } else {
            outputWidget.setOutputValue(modifyValue);
        }
    }

    /**
     * 缓存输出：页面上的控件放进其页码对应的输出页；每页控件放进控件池，拼页时加到每一页。
     * 容器内的控件随容器输出，不缓存。
     */
    public void cacheOutput(AbstractPrintWidget outputWidget) {
        RelativeContext context = getRelativeContext();
        if (context == null || outputWidget == null || !outputWidget.isCanvasWidget()) {
            return;
        }
        // Because this call sits after the guard, the after-output event fires only for canvas
        // widgets with a bound context.
        beforeCacheOutput(outputWidget);
        if (outputWidget.getPrintAtPage() == PrintAtPage.All) {
            // All-page widgets are pooled under the All code rather than placed on one output
            // page.
            context.addWidget(PrintAtPage.All.getCode(), outputWidget);
        } else {
            context.cacheOutPutWidget(outputWidget);
        }
    }

    /**
     * 结束输出：页面上的控件把实际输出的位置记入相对布局上下文，供其下方的控件参考。
     */
    public void endOutput(AbstractPrintWidget outputWidget) {
        RelativeContext context = getRelativeContext();
        if (context != null && outputWidget != null && outputWidget.isCanvasWidget()) {
            context.recordOutPutPosition(outputWidget);
        }
    }

    /**
     * 依次输出容器(页面、页眉页脚)中的控件，自上而下、自左而右，使参考控件先于其下方的控件输出。
     * 子控件的容器为该容器的区域，高度由 {@link #getContainerHeight} 给出。
     */
    public void executeChildren(IPrintWidgetContainer container, List<IPrintWidget> children) {
        if (children == null || children.isEmpty()) {
            return;
        }
        Rectangle area = container.getRectangle();
        int containerWidth = area == null ? 0 : area.width;
        int containerHeight = getContainerHeight(container);
        // The sort works on a copy, so the caller's list keeps its order. Children sort by y, then
        // x: (x=100, y=50) runs before (x=10, y=80), and two widgets at y=50 run left to right.
        List<IPrintWidget> ordered = new ArrayList<>(children);
        ordered.sort(Comparator.comparingInt((IPrintWidget w) -> w.getRectangle().y)
                .thenComparingInt(w -> w.getRectangle().x));
        for (IPrintWidget child : ordered) {
            // Children that are not AbstractPrintWidget are skipped without output.
            if (child instanceof AbstractPrintWidget) {
                executeChild((AbstractPrintWidget) child, containerWidth, containerHeight);
            }
        }
    }

    /**
     * 输出一个子控件：设定容器大小与可调整高度，绑定相对布局上下文，开始输出后执行。
     */
    protected void executeChild(AbstractPrintWidget child, int containerWidth, int containerHeight) {
        child.getContext().setContainerWidth(containerWidth);
        child.getContext().setContainerHeight(containerHeight);
        // This can be negative when the child starts below the container's height; beginOutput
        // recomputes it after relocation.
        child.getContext().setMaxHeightToAdjust(containerHeight - child.getRectangle().y);
        IRunner runner = child.getRunner();
        // Runners are reused, so the context must be rebound on every call. Sharing the parent's
        // context lets later siblings see the positions recorded by earlier ones.
        runner.setRelativeContext(getRelativeContext());
        if (runner instanceof AbstractRunner) {
            ((AbstractRunner<?>) runner).beginOutput(child);
        }
        // The child runs with the parent's helper.
        runner.execute(helper);
    }

    /**
     * 子控件可使用的容器高度：默认为容器的高度。
     */
    protected int getContainerHeight(IPrintWidgetContainer container) {
        Rectangle area = container.getRectangle();
        // A container without a rectangle gives 0, which makes beginOutput skip its recompute.
        return area == null ? 0 : area.height;
    }

    /**
     * 页眉高度：新页上的内容从此高度开始
     */
    protected int getHeaderHeight() {
        RelativeContext context = getRelativeContext();
        // Without a relative context the header height is 0.
        return context == null ? 0 : context.getHeaderHeight();
    }

    /**
     * 取数据源 ds 的取数入口
     */
    protected IWidgetExecuteHelper.IDataHelper getDataHelper(IWidgetExecuteHelper helper, String ds) {
        // The base ignores ds, so every data source resolves through the helper's single data
        // helper; subclasses may override this to choose per source.
        return helper.getDataHelper();
    }

    public IWidgetExecuteHelper getWidgetHelper() {
        return helper;
    }
}
