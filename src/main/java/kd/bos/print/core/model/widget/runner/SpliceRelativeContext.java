package kd.bos.print.core.model.widget.runner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.print.core.data.PdIterator;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWPage;

/**
 * 拼接打印的相对布局上下文：各设计页共用一个上下文(同一个输出页池)，后一设计页接着前一设计页输出。
 * <p>
 * A grid that runs out of room hands over to the widget with the same id on the next design page
 * (its "design widget"): it stops (skipGrid), keeps its data iterator (and merge group) by grid id,
 * and queues a copy of itself for the new page, which the next design page outputs in place of its
 * own widget, resuming at the kept record.
 */
public class SpliceRelativeContext extends RelativeContext {

    /**
     * 表格已交给下一设计页续打，本页不再输出
     */
    private boolean skipGrid;

    /**
     * 合并汇总续打时的分组
     */
    private Object group;

    /**
     * 续打表格的数据迭代器，键为表格id
     */
    private Map<String, PdIterator> gridDataMap = new HashMap<>();

    /**
     * 续打表格的执行状态(统计、行号等)，键为表格id
     */
    private Map<String, Object> gridRunState = new HashMap<>();

    /**
     * 续打表格对应的设计控件(未填充的副本，在其设计位置)
     */
    private List<AbstractPrintWidget> splicePagingWidget = new ArrayList<>();

    /**
     * 下一设计页中可接续本页表格的设计控件，键为控件id
     */
    private Map<String, AbstractPrintWidget> designWidgetToPage = new LinkedHashMap<>();

    /**
     * 排到新页上、由下一设计页输出的控件(续打表格)
     */
    private List<AbstractPrintWidget> newPageWidgets = new ArrayList<>();

    /**
     * 正在计算的设计页
     */
    private PWPage calPage;

    /**
     * 正在输出的续打表格：它排在新页的页眉下，不按参考控件重新定位
     */
    private AbstractPrintWidget keepPlaceWidget;

    public SpliceRelativeContext(PWPage emptyPage, int startPage) {
        super(emptyPage, startPage);
    }

    /**
     * 开始下一设计页：新页按该设计页生成，页面计算从 startPage 页接着输出。
     */
    public void nextDesignPage(PWPage emptyPage, int startPage) {
        this.emptyPage = emptyPage;
        this.startPage = startPage;
        this.skipGrid = false;
    }

    public boolean isSkipGrid() {
        return skipGrid;
    }

    public void setSkipGrid(boolean skipGrid) {
        this.skipGrid = skipGrid;
    }

    public Object getGroup() {
        return group;
    }

    public void setGroup(Object group) {
        this.group = group;
    }

    public Map<String, PdIterator> getGridDataMap() {
        return gridDataMap;
    }

    public void setGridDataMap(String gridId, PdIterator iterator) {
        gridDataMap.put(gridId, iterator);
    }

    public void setGridRunState(String gridId, Object state) {
        gridRunState.put(gridId, state);
    }

    /**
     * 取出续打表格的执行状态；没有时为null
     */
    public Object takeGridRunState(String gridId) {
        return gridRunState.remove(gridId);
    }

    public List<AbstractPrintWidget> getSplicePagingWidget() {
        return splicePagingWidget;
    }

    public void addWidgetToSplicePagingWidget(AbstractPrintWidget widget) {
        splicePagingWidget.add(widget);
    }

    public Map<String, AbstractPrintWidget> getDesignWidgetToPage() {
        return designWidgetToPage;
    }

    public void setDesignWidgetToPage(Map<String, AbstractPrintWidget> designWidgetToPage) {
        this.designWidgetToPage = designWidgetToPage == null ? new LinkedHashMap<>() : designWidgetToPage;
    }

    public void addWidgetToNewPage(AbstractPrintWidget widget) {
        newPageWidgets.add(widget);
    }

    public List<AbstractPrintWidget> getNewPageWidgets() {
        return newPageWidgets;
    }

    /**
     * 取出排到新页上的控件，并清空队列
     */
    public List<AbstractPrintWidget> takeNewPageWidgets() {
        List<AbstractPrintWidget> widgets = newPageWidgets;
        newPageWidgets = new ArrayList<>();
        return widgets;
    }

    public void setKeepPlaceWidget(AbstractPrintWidget keepPlaceWidget) {
        this.keepPlaceWidget = keepPlaceWidget;
    }

    /**
     * 续打表格留在排定的页和位置上；其他控件按参考控件定位。
     */
    @Override
    public void scanRelative(AbstractPrintWidget widget) {
        if (widget != null && widget == keepPlaceWidget) {
            return;
        }
        super.scanRelative(widget);
    }

    public PWPage getCalPage() {
        return calPage;
    }

    public void setCalPage(PWPage calPage) {
        this.calPage = calPage;
    }
}
