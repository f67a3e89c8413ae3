package kd.bos.form.events;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;

/**
 * Host stand-in: a list's data is about to be written to a file: the entity, the file name and
 * extra header lines, which plug-ins may change.
 */
public class ExportFileEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient MainEntityType entityType;

    private String fileName;

    private final Map<String, String> customHeaderMap = new LinkedHashMap<>();

    public ExportFileEvent(Object source, MainEntityType entityType, String fileName) {
        super(source);
        this.entityType = entityType;
        this.fileName = fileName;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** Extra header lines of the file, caption by key. */
    public Map<String, String> getCustomHeaderMap() {
        return customHeaderMap;
    }
}
