package kd.bos.form;

/**
 * Host stand-in: what a control binds to: the data entity (the form's object, or an entry row)
 * and the row index within its entry (-1 for the header).
 */
public class BindingContext {

    private final Object dataEntity;

    private final int rowIndex;

    public BindingContext(Object dataEntity) {
        this(dataEntity, -1);
    }

    public BindingContext(Object dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
