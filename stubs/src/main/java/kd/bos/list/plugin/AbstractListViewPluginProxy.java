package kd.bos.list.plugin;

import java.util.function.Consumer;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;

/**
 * Host stand-in: the plug-ins of a list view, with the list's own events (fired to the list
 * plug-ins among them).
 */
public class AbstractListViewPluginProxy extends FormViewPluginProxy {

    public void fireBeforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        fireListPlugins(p -> p.beforeCreateListColumns(args));
    }

    public void fireBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        fireListPlugins(p -> p.beforeCreateListDataProvider(args));
    }

    public void fireAfterQueryOfExport(AfterQueryOfExportEvent e) {
        fireListPlugins(p -> p.afterQueryOfExport(e));
    }

    public void fireBeforeExportFile(ExportFileEvent e) {
        fireListPlugins(p -> p.beforeExportFile(e));
    }

    public void fireBeforeDesensitive(SensitiveArgs args) {
        fireListPlugins(p -> p.beforeDesensitive(args));
    }

    /** Fires an event to the list plug-ins, in the order they were registered. */
    protected void fireListPlugins(Consumer<AbstractListPlugin> event) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) p);
            }
        }
    }
}
