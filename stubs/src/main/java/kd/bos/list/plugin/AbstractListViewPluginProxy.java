package kd.bos.list.plugin;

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
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListColumns(args);
            }
        }
    }

    public void fireBeforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeCreateListDataProvider(args);
            }
        }
    }

    public void fireAfterQueryOfExport(AfterQueryOfExportEvent e) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).afterQueryOfExport(e);
            }
        }
    }

    public void fireBeforeExportFile(ExportFileEvent e) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeExportFile(e);
            }
        }
    }

    public void fireBeforeDesensitive(SensitiveArgs args) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeDesensitive(args);
            }
        }
    }
}
