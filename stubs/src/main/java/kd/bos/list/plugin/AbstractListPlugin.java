package kd.bos.list.plugin;

import kd.bos.entity.plugin.args.SensitiveArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ExportFileEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Host stand-in: the base of a list form's plug-in: the form events, and the list's own (columns,
 * row provider, export).
 */
public class AbstractListPlugin extends AbstractFormPlugin {

    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
    }

    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
    }

    public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
    }

    public void afterQueryOfExport(AfterQueryOfExportEvent e) {
    }

    public void beforeExportFile(ExportFileEvent e) {
    }

    public void beforeDesensitive(SensitiveArgs args) {
    }
}
