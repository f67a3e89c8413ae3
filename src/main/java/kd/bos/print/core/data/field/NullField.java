/*
 * Provides one shared, lazily created empty text field, returned for instance by
 * CollectionField.getFirstField when there are no rows.
 */
package kd.bos.print.core.data.field;

public class NullField extends TextField {

    private static volatile NullField nullField = null;

    public static NullField get() {
        if (nullField == null) {
            synchronized (NullField.class) {
                if (nullField == null) {
                    nullField = new NullField();
                }
            }
        }
        return nullField;
    }

    /**
     * Whatever is passed, the stored value and display text stay empty, so the shared instance is
     * not altered through these setters.
     */
    @Override
    public void setValue(String value) {
        super.setValue("");
    }

    @Override
    public void setDisplayVal(String displayVal) {
        super.setDisplayVal("");
    }

    public NullField() {
        super("");
    }

    @Override
    public NullField copy() {
        return get();
    }
}
