package kd.bos.mvc.bill;

import kd.bos.bill.IBillView;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * Host stand-in: the view of a bill form.
 */
public class BillView extends FormView implements IBillView {

    public BillView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }
}
