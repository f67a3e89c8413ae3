package kd.bos.form.operate;

import kd.bos.form.IFormView;

/**
 * Host stand-in: an operation of a form (save, submit, ...), known by its key; it is the source of
 * the beforeDoOperation / afterDoOperation events.
 */
public class FormOperate {

    private final IFormView view;

    private final String operateKey;

    public FormOperate(IFormView view, String operateKey) {
        this.view = view;
        this.operateKey = operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
