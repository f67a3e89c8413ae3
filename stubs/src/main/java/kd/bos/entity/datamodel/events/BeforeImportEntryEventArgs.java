package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

/**
 * Host stand-in: entry rows read from a file are about to be imported into the model: the rows by
 * entry (the event's source) and the import options.
 */
public class BeforeImportEntryEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient Map<String, Object> option;

    public BeforeImportEntryEventArgs(Map<String, ? extends List<?>> entryDatas, Map<String, Object> option) {
        super(entryDatas);
        this.option = option;
    }

    /** The rows to import, by entry key. */
    @SuppressWarnings("unchecked")
    public Map<String, ? extends List<?>> getEntryDatas() {
        return (Map<String, ? extends List<?>>) getSource();
    }

    public Map<String, Object> getOption() {
        return option;
    }
}
