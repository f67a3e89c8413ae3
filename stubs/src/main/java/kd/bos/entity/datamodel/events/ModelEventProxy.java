package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModelListener;

/**
 * Host stand-in: passes the data model's events on to the form's plug-ins.
 */
public class ModelEventProxy {

    private final List<IDataModelListener> listeners = new ArrayList<>();

    public void addListener(IDataModelListener listener) {
        listeners.add(listener);
    }

    public void fireBeforeImportEntry(BeforeImportEntryEventArgs e) {
        for (IDataModelListener l : new ArrayList<>(listeners)) {
            l.beforeImportEntry(e);
        }
    }
}
