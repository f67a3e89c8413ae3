package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Host stand-in: a form view of the user's session. It holds the form's data model and controls,
 * runs the plug-ins' events, and records what they ask of the client (messages, forms shown, data
 * returned to the parent, client calls, downloads, close), so that a host run can print it.
 */
public interface IFormView {

    /** The parameters the view was opened with. */
    FormShowParameter getFormShowParameter();

    String getPageId();

    /** The form id (entity number) of the view. */
    String getEntityId();

    /** The view that opened this one, or null. */
    IFormView getParentView();

    /** An open view of the session by page id, with its plug-ins; null when none. */
    IFormView getView(String pageId);

    /** An open view of the session by page id, without running its plug-ins; null when none. */
    IFormView getViewNoPlugin(String pageId);

    IDataModel getModel();

    /** The control of the form with that key, or null when the form has none. */
    <T extends Control> T getControl(String key);

    /** A service of the view (IClientViewProxy, IPageCache, FormViewPluginProxy ...), or null. */
    <T> T getService(Class<T> type);

    IPageCache getPageCache();

    void showMessage(String msg);

    void showTipNotification(String msg);

    /** A tip shown for that many milliseconds. */
    void showTipNotification(String msg, Integer delay);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showErrMessage(String msg, String title);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack);

    /** Opens another form; its plug-ins are not run by the stand-in. */
    void showForm(FormShowParameter parameter);

    void returnDataToParent(Object data);

    /** Closes the view unless a plug-in cancels it in beforeClosed. */
    void close();

    /** Sends the actions pending on another view (e.g. the parent) to the client. */
    void sendFormAction(IFormView view);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int rowIndex);

    void updateControlMetadata(String key, Map<String, Object> metadata);

    /** Lets the client download the file at the URL. */
    void download(String url);

    void openUrl(String url);
}
