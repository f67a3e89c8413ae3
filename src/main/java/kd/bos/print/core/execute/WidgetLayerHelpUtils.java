/*
 * Turns design order into paint order in two steps. First, recordPageWidgetLayer walks the design
 * pages depth first and numbers every element with one counter that runs across all pages. Then
 * sortPWPageChild stably reorders each output page's children, and the children of its PWFooter
 * bands, by those numbers. The map returned by the first call is the only state the second needs.
 */
package kd.bos.print.core.execute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.print.core.model.designer.IR1Page;
import kd.bos.print.core.model.designer.common.IContainer;
import kd.bos.print.core.model.designer.common.IElement;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWFooter;
import kd.bos.print.core.model.widget.PWPage;

/**
 * 控件图层：设计页上控件的先后即其图层(后放的盖在先放的上面)。
 * <p>
 * Output pages collect their widgets in layout order (top to bottom, every-page widgets last),
 * so before painting their children are put back into design order: a widget drawn over another
 * in the designer is painted after it.
 */
public final class WidgetLayerHelpUtils {

    private WidgetLayerHelpUtils() {
    }

    /**
     * 记录设计页上各控件(含页眉页脚中的)的图层：控件 id -> 序号，按设计次序从 0 起。
     * 一个 id 只记第一次出现的序号。
     */
    public static Map<String, Integer> recordPageWidgetLayer(List<IR1Page> designPages) {
        Map<String, Integer> layerMap = new HashMap<>();
        if (designPages == null) {
            return layerMap;
        }
        // A one-element array, so every recursive record call advances the same counter. For a
        // page holding A, then container B with child C, then D, the layers are A=0, B=1, C=2,
        // D=3, and a second page continues from 4.
        int[] layer = { 0 };
        for (IR1Page page : designPages) {
            record(page, layerMap, layer);
        }
        return layerMap;
    }

    @SuppressWarnings("rawtypes")
    private static void record(IContainer container, Map<String, Integer> layerMap, int[] layer) {
        List children = container.getChildren();
        if (children == null) {
            return;
        }
        for (Object child : children) {
            if (!(child instanceof IElement)) {
                continue;
            }
            String id = ((IElement) child).getId();
            if (id != null && !layerMap.containsKey(id)) {
                layerMap.put(id, layer[0]);
            }
            // Counts every element, even one with no id or an id already seen, so later elements
            // keep their true design position.
            layer[0]++;
            if (child instanceof IContainer) {
                record((IContainer) child, layerMap, layer);
            }
        }
    }

    /**
     * 按记录的图层重排输出页(及其页眉页脚)的子控件；没有记录的控件(如运行时生成的)排在最上层，
     * 图层相同的保持原有先后。
     */
    public static void sortPWPageChild(Map<String, Integer> layerMap, List<PWPage> pages) {
        // With nothing recorded every widget would rank equal, so the pages are left untouched.
        if (layerMap == null || layerMap.isEmpty() || pages == null) {
            return;
        }
        for (PWPage page : pages) {
            if (page == null) {
                continue;
            }
            @SuppressWarnings("unchecked")
            List<AbstractPrintWidget> children = page.getChildren();
            if (children == null || children.isEmpty()) {
                continue;
            }
            List<AbstractPrintWidget> sorted = sort(layerMap, children);
            page.setChildren(sorted);
            // Only bands sitting directly on the page are re-sorted, one level down; widgets
            // nested deeper keep their order.
            for (AbstractPrintWidget child : sorted) {
                if (child instanceof PWFooter) {
                    PWFooter band = (PWFooter) child;
                    band.setChildren(sort(layerMap, band.getChildren()));
                }
            }
        }
    }

    private static List<AbstractPrintWidget> sort(Map<String, Integer> layerMap, List<AbstractPrintWidget> widgets) {
        // Sorts a copy; the caller installs the returned list with setChildren.
        List<AbstractPrintWidget> sorted = new ArrayList<>(widgets);
        // List.sort 是稳定排序
        sorted.sort((a, b) -> Integer.compare(layerOf(layerMap, a), layerOf(layerMap, b)));
        return sorted;
    }

    private static int layerOf(Map<String, Integer> layerMap, AbstractPrintWidget widget) {
        if (widget == null || widget.getId() == null) {
            // Unrecorded widgets rank at Integer.MAX_VALUE and compare equal to each other, so
            // they go last in their original order. With A=0 and B=1, children [B, X, A] become
            // [A, B, X].
            return Integer.MAX_VALUE;
        }
        Integer layer = layerMap.get(widget.getId());
        return layer == null ? Integer.MAX_VALUE : layer;
    }
}
