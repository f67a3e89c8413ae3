package kd.bos.list.plugin;

import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Host stand-in: the plug-ins of a bill list view.
 */
public class ListViewPluginProxy extends AbstractListViewPluginProxy {

    public void fireBeforeQueryOfExport(BeforeQueryOfExportEvent e) {
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforeQueryOfExport(e);
            }
        }
    }
}
