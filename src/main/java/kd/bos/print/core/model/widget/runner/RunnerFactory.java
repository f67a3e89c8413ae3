/*
 * Hands out one cached IRunner per widget class on each thread, creating it by widget type on
 * first request and binding it to the widget passed on every call. Page runners are keyed by class
 * and the splice-print flag, so splice and normal page runners are cached separately. Since a
 * runner is shared, the next getRunner for the same key rebinds a runner handed out earlier.
 */
package kd.bos.print.core.model.widget.runner;

import java.util.HashMap;
import java.util.Map;

import kd.bos.print.core.ExecuteContext;
import kd.bos.print.core.model.widget.AbstractPrintWidget;
import kd.bos.print.core.model.widget.PWCurrency;
import kd.bos.print.core.model.widget.PWFooter;
import kd.bos.print.core.model.widget.PWPage;
import kd.bos.print.core.model.widget.PWPicture;
import kd.bos.print.core.model.widget.PWRichText;
import kd.bos.print.core.model.widget.PWText;
import kd.bos.print.core.model.widget.barcode.PWBarcode;
import kd.bos.print.core.model.widget.grid.datagrid.PWDataGrid;
import kd.bos.print.core.model.widget.grid.layoutgrid.PWLayoutGrid;
import kd.bos.print.core.model.widget.runner.grid.DataGridRunner;
import kd.bos.print.core.model.widget.runner.grid.LayoutGridRunner;
import kd.bos.util.ThreadLocals;

public class RunnerFactory {

    /**
     * Thread-local cache, so each thread builds and reuses its own runners.
     */
    private static ThreadLocal<Map<String, IRunner>> runnerPool = ThreadLocals.create();

    private static Map<String, IRunner> getRunnerMap(){
        Map<String, IRunner> runnerMap = runnerPool.get();
        // Created lazily on the thread's first request.
        if (runnerMap == null){
            runnerPool.set(new HashMap<>());
        }
        return runnerPool.get();
    }

    /**
     * 由控件类型实例化
     * @param widget
     * @return
     */
    private static IRunner createRunner(AbstractPrintWidget widget, boolean isSplicePrint){
        // The first matching branch wins, so a subclass of a listed widget type gets that type's
        // runner; an unlisted type throws.
        if (widget instanceof PWPage) {
            if(isSplicePrint){
                return new SplicePageRunner();
            }
            return new PageRunner();
        }else if (widget instanceof PWText){
            return new TextRunner();
        }else if (widget instanceof PWPicture){
            return new PictureRunner();
        }else if (widget instanceof PWBarcode){
            return new BarcodeRunner();
        }else if (widget instanceof PWFooter){
            return new HeaderFooterRunner();
        }else if (widget instanceof PWLayoutGrid) {
            return new LayoutGridRunner();
        }else if (widget instanceof PWDataGrid){
            return new DataGridRunner();
        }else if (widget instanceof PWRichText) {
            return new RichTextRunner();
        }else if (widget instanceof PWCurrency) {
            return new CurrencyRunner();
        }
        else{
            throw new RuntimeException("can not find runner " + widget.getClass().getName());
        }
    }

    public static IRunner getRunner(AbstractPrintWidget widget){
        // The splice flag is read from the current ExecuteContext and affects the key only for
        // pages.
        boolean isSplicePrint = ExecuteContext.get().isSplicePrint();
        String key = getRunnerKey(widget, isSplicePrint);
        Map<String, IRunner> runnerMap = getRunnerMap();
        if (!runnerMap.containsKey(key)){
            runnerMap.put(key, createRunner(widget, isSplicePrint));
        }
        IRunner runner = runnerMap.get(key);
        // The cached runner is pointed at this widget before being returned.
        runner.setWidget(widget);
        return runner;
    }

    private static String getRunnerKey(AbstractPrintWidget widget, boolean isSplicePrint){
        String key = widget.getClass().getName();
        if (widget instanceof PWPage) {
            key = key + "_" + isSplicePrint;
        }
        return key;
    }

    /**
     * The key must be built as in getRunnerKey; returns null when no runner for it was created on
     * this thread.
     */
    public static IRunner getExistRunner(String widgetKey){
        return getRunnerMap().get(widgetKey);
    }
}
