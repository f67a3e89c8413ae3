package kd.bos.entity.list;

/**
 * Host stand-in: a field's value in a list row as the list shows it.
 */
public class FormatFieldData {

    private final Object fieldValue;

    public FormatFieldData(Object fieldValue) {
        this.fieldValue = fieldValue;
    }

    public Object getFieldValue() {
        return fieldValue;
    }
}
