package kd.bos.print.core.data.field;

/**
 * 文本字段。A null text is kept as "", so a text field always prints.
 */
public class TextField extends Field<String> {

    public TextField() {
        super("");
    }

    public TextField(String value) {
        super(value);
    }

    @Override
    public Class<?> getFieldType() {
        return String.class;
    }

    @Override
    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    @Override
    public TextField copy() {
        return (TextField) super.copy();
    }
}
