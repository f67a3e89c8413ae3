/*
 * Builds the list of print plug-ins from a template's plug-in settings and passes each printing
 * event to them. The constructor reads each settings map, skips disabled, non-Java or nameless
 * entries, creates the class by name and keeps only instances of IPrintPlugin; creation failures
 * are logged, not thrown. Each fire method hands the same event object to every kept plug-in in
 * list order, so a later plug-in sees what an earlier one set on it.
 */
package kd.bos.print.core.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.core.plugin.event.AfterLoadDataEvent;
import kd.bos.print.core.plugin.event.AfterOutputRowEvent;
import kd.bos.print.core.plugin.event.AfterOutputWidgetEvent;
import kd.bos.print.core.plugin.event.BeforeLoadDataEvent;
import kd.bos.print.core.plugin.event.BeforeOutputRowEvent;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.DataVisitorEvent;
import kd.bos.print.core.plugin.event.EndExportEvent;
import kd.bos.print.core.plugin.event.ExpFileEvent;

/**
 * 打印插件代理：按模板配置创建插件，并依次触发插件事件
 */
public class PrintPluginProxy {

    private static final Log log = LogFactory.getLog(PrintPluginProxy.class);

    /**
     * 插件类型：Java类
     */
    private static final String TYPE_JAVA = "0";

    /**
     * Plug-ins in template order; each event reaches them in this order.
     */
    private final List<IPrintPlugin> plugins = new ArrayList<>();

    /**
     * Each map is one template plug-in: "className" (or "ClassName") names the class, resolved
     * through the host's type container; "type" is 0 for a Java class; "enabled" false leaves it
     * out. A class that cannot be created, or that is not an IPrintPlugin, is logged and skipped.
     */
    public PrintPluginProxy(List<Map<String, Object>> pluginList) {
        // A null settings list leaves no plug-ins, and every fire method then does nothing.
        List<Map<String, Object>> list = pluginList == null ? Collections.emptyList() : pluginList;
        for (Map<String, Object> item : list) {
            if (item == null) {
                continue;
            }
            Object enabled = value(item, "enabled");
            // The value may be a Boolean or a string; only "false", in any case, disables the
            // entry. "FALSE" disables, but "0" or a missing value keeps it.
            if (enabled != null && "false".equalsIgnoreCase(String.valueOf(enabled))) {
                continue;
            }
            Object type = value(item, "type");
            // A missing type counts as Java, " 0 " passes after trimming, and any other type is
            // logged and skipped.
            if (type != null && !TYPE_JAVA.equals(String.valueOf(type).trim())) {
                log.error("##printerror:unsupported print plugin type:" + type);
                continue;
            }
            Object className = value(item, "className");
            // A blank class name is skipped without a log entry.
            if (className == null || String.valueOf(className).trim().isEmpty()) {
                continue;
            }
            try {
                Object plugin = TypesContainer.createInstance(String.valueOf(className).trim());
                if (plugin instanceof IPrintPlugin) {
                    plugins.add((IPrintPlugin) plugin);
                } else {
                    log.error("##printerror:className:" + className + " is not a print plugin");
                }
            } catch (Exception e) {
                // Only the exception message is logged, and the loop goes on to the next entry.
                log.error("##printerror:className:" + className + " " + e.getMessage());
            }
        }
    }

    /**
     * Looks the key up ignoring letter case, e.g. "ClassName" for "className".
     */
    private static Object value(Map<String, Object> item, String key) {
        // An exact key wins even with a null value; otherwise the first key equal ignoring case,
        // in the map's iteration order, is used.
        if (item.containsKey(key)) {
            return item.get(key);
        }
        for (Map.Entry<String, Object> entry : item.entrySet()) {
            if (key.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    public void fireBeforeLoadData(BeforeLoadDataEvent evt) {
        fire(plugin -> plugin.beforeLoadData(evt));
    }

    public void fireAfterLoadData(AfterLoadDataEvent evt) {
        fire(plugin -> plugin.afterLoadData(evt));
    }

    public void fireBeforeInitDataVisitor(DataVisitorEvent evt) {
        fire(plugin -> plugin.beforeInitDataVisitor(evt));
    }

    public void fireBeforeOutputWidget(BeforeOutputWidgetEvent evt) {
        fire(plugin -> plugin.beforeOutputWidget(evt));
    }

    public void fireAfterOutputWidget(AfterOutputWidgetEvent evt) {
        fire(plugin -> plugin.afterOutputWidget(evt));
    }

    public void fireBeforeOutputRow(BeforeOutputRowEvent evt) {
        fire(plugin -> plugin.beforeOutputRow(evt));
    }

    public void fireAfterOutputRow(AfterOutputRowEvent evt) {
        fire(plugin -> plugin.afterOutputRow(evt));
    }

    public void fireBeforeExpFile(ExpFileEvent evt) {
        fire(plugin -> plugin.beforeExpFile(evt));
    }

    public void fireEndOutput(EndExportEvent evt) {
        fire(plugin -> plugin.endOutput(evt));
    }

    /**
     * No exception is caught here, so a throwing plug-in stops the loop, the remaining plug-ins
     * miss the event, and the exception reaches the caller.
     */
    private void fire(Consumer<IPrintPlugin> event) {
        for (IPrintPlugin plugin : plugins) {
            event.accept(plugin);
        }
    }
}
