/*
 * Base for typed print-data fields. Each holds a value whose exact runtime class must equal
 * getFieldType, plus optional display text and a desensitive flag. getShowValue picks what is
 * printed, preferring the display text over the value, and copy rebuilds a field of the same
 * subclass through its no-argument constructor.
 */
package kd.bos.print.core.data.field;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.print.core.exception.FieldIllegalException;

public abstract class Field<T> implements Serializable {
    protected T value;
    protected String displayVal;
    protected boolean desensitive;

    public boolean isDesensitive() {
        return desensitive;
    }

    public void setDesensitive(boolean desensitive) {
        this.desensitive = desensitive;
    }

    public Field() {
    }

    public Field(T value) {
        setValue(value);
    }

    public abstract Class<?> getFieldType();

    public T getValue() {
        return value;
    }

    public boolean showDisplayVal() {
        return desensitive || StringUtils.isNotBlank(displayVal);
    }

    /**
     * Null, empty or whitespace display text falls back to the value, unless the field is
     * desensitised: then its display text stands, blank for a field the user may not view.
     */
    public Object getShowValue() {
        if (showDisplayVal()) {
            return displayVal;
        }
        return value;
    }

    public void setValue(T value) {
        // Requires a non-null value whose class matches exactly; a subclass of the field type is
        // rejected with FieldIllegalException.
        if (value.getClass() == getFieldType()) {
            this.value = value;
        } else {
            throw new FieldIllegalException(ResManager.loadKDString("数据类型不符合", "Field_0", "bos-print-core"));
        }
    }

    public String getDisplayVal() {
        return displayVal;
    }

    public void setDisplayVal(String displayVal) {
        this.displayVal = displayVal;
    }

    @Override
    public String toString() {
        return getShowValue().toString();
    }

    public Field<T> copy() {
        Field<T> newField = null;
        try {
            // Needs an accessible no-argument constructor in the subclass; any failure is rethrown
            // as KDBizException. The value is passed by reference, not duplicated.
            newField = getClass().newInstance();
            // Skipped for null so the non-null rule in setValue is not hit.
            if (value != null) {
                newField.setValue(value);
            }
            newField.setDisplayVal(displayVal);
            newField.setDesensitive(desensitive);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        return newField;
    }
}
