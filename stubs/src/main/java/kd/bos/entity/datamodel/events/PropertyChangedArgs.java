package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host stand-in: a field value of a data model changed (the model is the source).
 */
public class PropertyChangedArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final transient IDataEntityProperty property;

    private final transient Object oldValue;

    private final transient Object newValue;

    private final int rowIndex;

    public PropertyChangedArgs(Object source, IDataEntityProperty property, Object oldValue, Object newValue,
            int rowIndex) {
        super(source);
        this.property = property;
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.rowIndex = rowIndex;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }

    /** The entry row changed, -1 for a header field. */
    public int getRowIndex() {
        return rowIndex;
    }
}
