package kd.bos.entity.datamodel;

/**
 * Host stand-in: the list field of a dynamic text column: its text is formatted from other list
 * fields.
 */
public class DynamicTextListField extends ListField {

    private String formatExpression;

    public DynamicTextListField() {
    }

    public DynamicTextListField(String key, String formatExpression) {
        super(key);
        this.formatExpression = formatExpression;
    }

    /** The text pattern, with the fields' keys in braces. */
    public String getFormatExpression() {
        return formatExpression;
    }

    public void setFormatExpression(String formatExpression) {
        this.formatExpression = formatExpression;
    }
}
