package kd.bos.list;

import kd.bos.entity.property.FieldProp;

/**
 * Host stand-in: a list column of a number field.
 */
public class DecimalListColumn extends ListColumn {

    private Boolean zeroShow;

    /** Whether a zero is shown (else left blank): as set, else as the field says. */
    public boolean isZeroShow() {
        if (zeroShow != null) {
            return zeroShow;
        }
        return getSrcFieldProp() instanceof FieldProp && ((FieldProp) getSrcFieldProp()).isZeroShow();
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }
}
