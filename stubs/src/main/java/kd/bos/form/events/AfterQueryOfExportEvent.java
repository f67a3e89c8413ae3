package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Host stand-in: the rows of a list were queried for an export; plug-ins may change them (and
 * ask to keep their own order).
 */
public class AfterQueryOfExportEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private transient DynamicObject[] queryValues;

    private boolean customOrder;

    public AfterQueryOfExportEvent(Object source, DynamicObject[] queryValues) {
        super(source);
        this.queryValues = queryValues;
    }

    public DynamicObject[] getQueryValues() {
        return queryValues;
    }

    public void setQueryValues(DynamicObject[] queryValues) {
        this.queryValues = queryValues;
    }

    /** Whether the plug-in ordered the rows itself. */
    public boolean isCustomOrder() {
        return customOrder;
    }

    public void setCustomOrder(boolean customOrder) {
        this.customOrder = customOrder;
    }
}
