/*
 * Collects, during output, the places where total page numbers must be drawn, and holds the
 * widgets needed to draw them later. addPageNumItems files the positions and setPageNumWidgetMap
 * supplies the widgets. getPageNumItemMap returns the live nested map, not a copy.
 */
package kd.bos.print.core.execute.render.painter.pwpainer.pagenum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 总页码的登记：各总页码控件(按 id)，以及每页要补画的总页码位置，
 * 按 文件序号(附件 seq，从 1 起) -> 全局页码(从 1 起) -> 该页的页码项 存放。
 */
public class PageNumRecord {

    private final Map<Integer, Map<Integer, List<PageNumItem>>> pageNumItemMap = new HashMap<>();

    private Map<String, PageNumWidget> pageNumWidgetMap;

    /**
     * 文件序号 -> 全局页码 -> 页码项
     */
    public synchronized Map<Integer, Map<Integer, List<PageNumItem>>> getPageNumItemMap() {
        return pageNumItemMap;
    }

    /**
     * 记下第 pageIndex 页(全局页码)上要补画的页码项，该页在第 fileIndex 个文件中。
     */
    public synchronized void addPageNumItems(int fileIndex, int pageIndex, List<PageNumItem> items) {
        // Pages without total-page widgets add no entry, so the map holds only pages that need
        // drawing.
        if (items == null || items.isEmpty()) {
            return;
        }
        // TreeMap keeps each file's pages in ascending order; for example, pages 3 and 1 of file 1
        // are iterated as 1, 3.
        Map<Integer, List<PageNumItem>> pageMap = pageNumItemMap.computeIfAbsent(fileIndex, k -> new TreeMap<>());
        // addAll appends, so a second call for the same page puts its items after those of the
        // first call.
        pageMap.computeIfAbsent(pageIndex, k -> new ArrayList<>()).addAll(items);
    }

    /**
     * 控件 id -> 总页码控件；计算线程排完全部模型后设置，之前为 null
     */
    public Map<String, PageNumWidget> getPageNumWidgetMap() {
        return pageNumWidgetMap;
    }

    public void setPageNumWidgetMap(Map<String, PageNumWidget> pageNumWidgetMap) {
        this.pageNumWidgetMap = pageNumWidgetMap;
    }
}
