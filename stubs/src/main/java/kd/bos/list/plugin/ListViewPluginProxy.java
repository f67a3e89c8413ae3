package kd.bos.list.plugin;

import kd.bos.form.events.BeforeQueryOfExportEvent;

/**
 * Host stand-in: the plug-ins of a bill list view.
 */
public class ListViewPluginProxy extends AbstractListViewPluginProxy {

    public void fireBeforeQueryOfExport(BeforeQueryOfExportEvent e) {
        fireListPlugins(p -> p.beforeQueryOfExport(e));
    }
}
