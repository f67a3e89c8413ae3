package kd.bos.form.field;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.BindingContext;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.EntryGrid;

/**
 * Host stand-in: the edit control of a field (of the header, or of an entry's rows). Binding
 * shows the field's value of the bound object on the client.
 */
public class FieldEdit extends TipsSupport {

    protected String fieldKey;

    protected String entryKey;

    /** The field edited; the control's key unless set otherwise. */
    public String getFieldKey() {
        return fieldKey != null ? fieldKey : key;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    /** The entry whose rows the field belongs to, or null for a header field. */
    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** The grid of the field's entry, or null for a header field. */
    public EntryGrid getEntryGrid() {
        return entryKey == null || view == null ? null : view.getControl(entryKey);
    }

    /** The field's property, or null. */
    public IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getProperty(getFieldKey());
    }

    /** The field's value in the bound object (the form's object or an entry row). */
    public Object getFieldValue(BindingContext bctx) {
        Object entity = bctx == null ? null : bctx.getDataEntity();
        if (!(entity instanceof DynamicObject)) {
            return null;
        }
        DynamicObject obj = (DynamicObject) entity;
        return obj.getDataEntityType().getProperty(getFieldKey()) == null ? null : obj.get(getFieldKey());
    }

    /** The value shown on the client for the bound object. */
    public Object getBindingValue(BindingContext bctx) {
        return getFieldValue(bctx);
    }

    @Override
    public void bindData(BindingContext bctx) {
        if (clientViewProxy != null) {
            clientViewProxy.setFieldProperty(key, "v", getBindingValue(bctx));
        }
    }
}
