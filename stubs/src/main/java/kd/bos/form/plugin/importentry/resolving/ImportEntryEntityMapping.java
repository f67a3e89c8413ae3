package kd.bos.form.plugin.importentry.resolving;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: how the columns of an import sheet map onto the fields of one entry (and of
 * its sub-entries), as read from the sheet's key row.
 */
public class ImportEntryEntityMapping {

    private final String entryName;
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntryEntityMapping> subEntries = new LinkedHashMap<>();

    public ImportEntryEntityMapping(String entryName) {
        this.entryName = entryName;
    }

    public String getEntryName() {
        return entryName;
    }

    /** The columns of this entry's own fields, by field key. */
    public Map<String, ColInfo> getCols() {
        return cols;
    }

    /** The mappings of the sub-entries, by sub-entry key. */
    public Map<String, ImportEntryEntityMapping> getSubEntries() {
        return subEntries;
    }

    /** One column: its index in the sheet (from 0), the field and the field's caption. */
    public static class ColInfo {

        private final int column;
        private final IDataEntityProperty property;
        private final String displayName;

        public ColInfo(int column, IDataEntityProperty property, String displayName) {
            this.column = column;
            this.property = property;
            this.displayName = displayName;
        }

        public int getColumn() {
            return column;
        }

        public IDataEntityProperty getProperty() {
            return property;
        }

        public String getDisplayName() {
            return displayName;
        }
    }
}
