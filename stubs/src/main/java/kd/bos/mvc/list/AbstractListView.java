package kd.bos.mvc.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.form.FormView;

/**
 * Host stand-in: the view of a list form. Its bill list control ("billlistap") lists the bill
 * form of the show parameter; the list plug-ins hear the list's own events.
 */
public class AbstractListView extends FormView implements IListView {

    /** The key of the list's bill list control. */
    public static final String BILL_LIST = "billlistap";

    public AbstractListView(FormShowParameter formShowParameter) {
        super(formShowParameter);
    }

    @Override
    protected FormViewPluginProxy createPluginProxy() {
        return new ListViewPluginProxy();
    }

    /** The entity listed: the bill form. */
    public String getEntityTypeId() {
        return getBillFormId();
    }

    @Override
    public String getBillFormId() {
        if (formShowParameter instanceof ListShowParameter
                && ((ListShowParameter) formShowParameter).getBillFormId() != null) {
            return ((ListShowParameter) formShowParameter).getBillFormId();
        }
        BillList list = getControl(BILL_LIST);
        return list == null ? null : list.getBillFormId();
    }

    @Override
    public IListModel getListModel() {
        BillList list = getControl(BILL_LIST);
        return list == null ? null : list.getListModel();
    }
}
