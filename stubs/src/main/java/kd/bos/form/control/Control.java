package kd.bos.form.control;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.BindingContext;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

/**
 * Host stand-in: a control of a form, known by its key, bound to the view that holds it. What it
 * tells the client goes through the view's client proxy (and is recorded there).
 */
public class Control {

    protected String key;

    protected IFormView view;

    protected IClientViewProxy clientViewProxy;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    /** Binds the control to its view (and the view's client proxy). */
    public void setView(IFormView view) {
        this.view = view;
        this.clientViewProxy = view == null ? null : view.getService(IClientViewProxy.class);
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    /** Shows the bound data on the client; plain controls have none. */
    public void bindData(BindingContext bctx) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + key;
    }
}
