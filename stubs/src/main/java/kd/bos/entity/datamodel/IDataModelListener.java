package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;

/**
 * Host stand-in: told of the data model's own events (entry rows about to be imported).
 */
public interface IDataModelListener {

    default void beforeImportEntry(BeforeImportEntryEventArgs e) {
    }
}
