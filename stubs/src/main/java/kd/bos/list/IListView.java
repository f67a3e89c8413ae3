package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.form.IFormView;

/**
 * Host stand-in: the view of a bill list.
 */
public interface IListView extends IFormView {

    /** The bill form listed. */
    String getBillFormId();

    IListModel getListModel();
}
