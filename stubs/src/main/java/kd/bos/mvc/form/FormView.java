/*
 * Drives a form's plug-ins directly from the host methods, in the calling thread, with no client
 * round trip. Whatever the platform would send to the client is kept only as recorded actions, and
 * child forms and operations are only partly carried out.
 */
package kd.bos.mvc.form;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ModelEventProxy;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.BindingContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Host stand-in: the view of an open form. It holds the data model, creates the controls a
 * plug-in looks up (fields from the entity; other controls from the form definition's
 * "controls", see FormMetadataCache), runs the plug-ins' events, and records every action asked
 * of the client in a list (getActions) that the host runner prints. The user's part (changing
 * a field, clicking, selecting rows, answering a confirmation) comes through its host methods.
 */
public class FormView implements IFormView {

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.list.", "kd.bos.form.chart.", "kd.bos.form.cardentry.",
        "kd.bos.form.mcontrol.mobtable.tablecolumn."};

    protected final FormShowParameter formShowParameter;

    protected final String pageId;

    protected IDataModel model;

    protected final Map<String, Control> controls = new LinkedHashMap<>();

    protected final Map<Class<?>, Object> services = new HashMap<>();

    private final List<Map<String, Object>> actions = Collections.synchronizedList(new ArrayList<>());

    private IFormView parentView;

    private ConfirmCallBackListener pendingConfirm;

    private Object returnData;

    private boolean closed;

    private boolean listenersRegistered;

    private int childCount;

    public FormView(FormShowParameter formShowParameter) {
        this.formShowParameter = formShowParameter;
        if (formShowParameter.getPageId() == null) {
            formShowParameter.setPageId(Long.toHexString(System.nanoTime()));
        }
        this.pageId = formShowParameter.getPageId();
        services.put(IClientViewProxy.class, new ClientViewProxy(this));
        services.put(IPageCache.class, new PageCache());
        services.put(FormViewPluginProxy.class, createPluginProxy());
        services.put(IFormController.class, (IFormController) this::registerListenerOnce);
    }

    /** The plug-in proxy of this kind of view. */
    protected FormViewPluginProxy createPluginProxy() {
        return new FormViewPluginProxy();
    }

    // ---------------------------------------------------------------- host: setting up

    /** Host: gives the view its data model (null for a page without data). */
    public void setModel(IDataModel model) {
        this.model = model;
    }

    /** Host: the view that opened this one. */
    public void setParentView(IFormView parentView) {
        this.parentView = parentView;
    }

    /** Host: attaches a plug-in (it also hears the model's changes and events). */
    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        getPluginProxy().registerPlugin(plugin);
        if (model instanceof FormDataModel) {
            ((FormDataModel) model).addDataModelChangeListener(plugin);
        }
        ModelEventProxy modelEvents = model == null ? null : model.getService(ModelEventProxy.class);
        if (modelEvents != null) {
            modelEvents.addListener(plugin);
        }
    }

    public FormViewPluginProxy getPluginProxy() {
        return getService(FormViewPluginProxy.class);
    }

    /**
     * Host: opens the form as the platform does: initialize, registerListener, preOpenForm, the
     * new data and afterCreateNewData (or the stored object with that primary key and
     * afterLoadData), beforeBindData, the controls' binding, afterBindData. False when a plug-in
     * cancels the opening.
     */
    public boolean open(Object pkValue) {
        SessionManager.getCurrent().put(pageId, this);
        FormViewPluginProxy proxy = getPluginProxy();
        proxy.fireInitialize();
        registerListenerOnce();
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(formShowParameter);
        proxy.firePreOpenForm(pre);
        if (pre.isCancel()) {
            record("cancelOpen", "message", pre.getCancelMessage());
            return false;
        }
        EventObject e = new EventObject(this);
        if (model instanceof FormDataModel && pkValue != null) {
            ((FormDataModel) model).load(pkValue);
            proxy.fireAfterLoadData(e);
        } else {
            if (model != null) {
                model.createNewData();
            }
            proxy.fireAfterCreateNewData(e);
        }
        proxy.fireBeforeBindData(e);
        bindControls();
        proxy.fireAfterBindData(e);
        return true;
    }

    private void registerListenerOnce() {
        if (!listenersRegistered) {
            listenersRegistered = true;
            getPluginProxy().fireRegisterListener(new EventObject(this));
        }
    }

    /** Binds the controls created so far to the model's data. */
    protected void bindControls() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c != null) {
                bind(c);
            }
        }
    }

    private void bind(Control c) {
        if (model == null) {
            c.bindData(null);
            return;
        }
        if (c instanceof FieldEdit && ((FieldEdit) c).getEntryKey() != null) {
            String entry = ((FieldEdit) c).getEntryKey();
            for (int row = 0; row < model.getEntryRowCount(entry); row++) {
                c.bindData(new BindingContext(model.getEntryRowEntity(entry, row), row));
            }
        } else {
            c.bindData(new BindingContext(model.getDataEntity()));
        }
    }

    // ---------------------------------------------------------------- host: the user's part

    /** Host: the user clicks the control (a button, label, F7 button ...); else a toolbar item. */
    public void click(String key, String arg) {
        Control c = getControl(key);
        Method clickMethod = c == null ? null : clickMethod(c);
        if (c instanceof TreeView) {
            ((TreeView) c).click(arg, false);
        } else if (c instanceof Search) {
            ((Search) c).enter(arg);
        } else if (c instanceof EntryGrid) {
            int row = Integer.parseInt(arg);
            if (model != null) {
                model.setEntryCurrentRowIndex(c.getKey(), row);
            }
            ((EntryGrid) c).rowClick(row, false);
        } else if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).click(arg == null ? -1 : Integer.parseInt(arg));
        } else if (clickMethod != null) {
            try {
                clickMethod.invoke(c);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
            }
        } else {
            getPluginProxy().fireItemClick(new ItemClickEvent(c != null ? c : this, key, key));
        }
    }

    /** Host: the user double-clicks a tree node or a grid row. */
    public void doubleClick(String key, String arg) {
        Control c = getControl(key);
        if (c instanceof TreeView) {
            ((TreeView) c).click(arg, true);
        } else if (c instanceof EntryGrid) {
            ((EntryGrid) c).rowClick(Integer.parseInt(arg), true);
        } else {
            throw new IllegalArgumentException("cannot double-click " + key);
        }
    }

    /** Host: the user selects rows of a grid (indexes; list rows by primary key) or checks tree nodes. */
    public void select(String key, List<String> values) {
        Control c = getControl(key);
        if (c instanceof TreeView) {
            for (String node : values) {
                ((TreeView) c).check(node, true);
            }
        } else if (c instanceof AbstractGrid) {
            selectRows((AbstractGrid) c, values);
        } else {
            throw new IllegalArgumentException("form " + getEntityId() + " has no grid or tree " + key);
        }
    }

    /** Selects rows of a grid: row indexes. */
    protected void selectRows(AbstractGrid grid, List<String> values) {
        int[] rows = new int[values.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Integer.parseInt(values.get(i).trim());
        }
        grid.selectRows(rows);
    }

    private static Method clickMethod(Control c) {
        try {
            return c.getClass().getMethod("click");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    /** Host: the user answers the open confirmation box. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener l = pendingConfirm;
        if (l == null) {
            throw new IllegalStateException("no confirmation is open on page " + pageId);
        }
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        }
    }

    /**
     * Host: runs an operation of the form: beforeDoOperation (may cancel), the operation (save
     * stores the form's object; other operations are not run by the stand-in and fail), then
     * afterDoOperation.
     */
    public OperationResult invokeOperation(String operateKey) {
        FormOperate operate = new FormOperate(this, operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        getPluginProxy().fireBeforeDoOperation(before);
        OperationResult result = new OperationResult();
        if (before.isCancel()) {
            result.setMessage(before.getCancelMessage());
            if (before.getCancelMessage() != null) {
                showErrorNotification(before.getCancelMessage());
            }
            record("operation", "key", operateKey, "result", "cancelled");
            return result;
        }
        // No validators or operation plug-ins run here, as they would in the platform's operation
        // service. Submit and unsubmit set billstatus, delete and save call the service helpers,
        // and any other key returns a result that is not marked successful and carries a message.
        boolean submit = "submit".equals(operateKey) || "unsubmit".equals(operateKey);
        if (submit && model != null && model.getDataEntityType().getProperty("billstatus") != null) {
            // submit: the bill is saved as submitted (B), unsubmit: back to saved (A)
            model.getDataEntity().set("billstatus", "submit".equals(operateKey) ? "B" : "A");
        }
        if ("delete".equals(operateKey) && model != null) {
            Object pk = model.getDataEntity().getPkValue();
            kd.bos.servicehelper.operation.DeleteServiceHelper.delete(model.getDataEntityType(), new Object[] {pk});
            result.setSuccess(true);
            result.getSuccessPkIds().add(pk);
        } else if (("save".equals(operateKey) || submit) && model != null) {
            Object[] saved = SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
            result.setSuccess(true);
            for (Object o : saved) {
                result.getSuccessPkIds().add(o instanceof DynamicObject ? ((DynamicObject) o).getPkValue() : o);
            }
            model.setDataChanged(false);
            afterSave();
        } else {
            result.setMessage("operation " + operateKey + " is not run by the host stand-in");
        }
        record("operation", "key", operateKey, "result", result.toString());
        getPluginProxy().fireAfterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result));
        return result;
    }

    /** Host: what the save operation does after storing the form's object (a bill view adds to it). */
    protected void afterSave() {
    }

    // ---------------------------------------------------------------- host: what was asked

    /** Records an action asked of the client: its name and name/value pairs. */
    public void record(String action, Object... nameValues) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("action", action);
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            a.put(String.valueOf(nameValues[i]), nameValues[i + 1]);
        }
        actions.add(a);
    }

    /** The actions asked of the client so far, in order. */
    public List<Map<String, Object>> getActions() {
        synchronized (actions) {
            return new ArrayList<>(actions);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** The controls created so far, by key (null: the form has no control of that key). */
    public Map<String, Control> getControls() {
        return controls;
    }

    // ---------------------------------------------------------------- IFormView

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return formShowParameter.getFormId();
    }

    @Override
    public IFormView getParentView() {
        return parentView != null ? parentView : getView(formShowParameter.getParentPageId());
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getViewNoPlugin(pageId);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        synchronized (controls) {
            Control c = controls.get(key);
            if (c == null && !controls.containsKey(key)) {
                c = createControl(key);
                controls.put(key, c);
            }
            return (T) c;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return (T) services.get(type);
    }

    @Override
    public IPageCache getPageCache() {
        return getService(IPageCache.class);
    }

    @Override
    public void showMessage(String msg) {
        record("showMessage", "message", msg);
    }

    @Override
    public void showTipNotification(String msg) {
        record("showTipNotification", "message", msg);
    }

    @Override
    public void showTipNotification(String msg, Integer delay) {
        record("showTipNotification", "message", msg, "delay", delay);
    }

    @Override
    public void showErrorNotification(String msg) {
        record("showErrorNotification", "message", msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("showSuccessNotification", "message", msg);
    }

    @Override
    public void showErrMessage(String msg, String title) {
        record("showErrMessage", "message", msg, "title", title);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        pendingConfirm = callBack;
        record("showConfirm", "message", msg, "options", options,
                "callBackId", callBack == null ? null : callBack.getCallBackId());
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(pageId + "-" + (++childCount));
        }
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(pageId);
        }
        CloseCallBack cb = parameter.getCloseCallBack();
        record("showForm", "formId", parameter.getFormId(), "pageId", parameter.getPageId(),
                "showType", parameter.getOpenStyle().getShowType(), "caption", parameter.getCaption(),
                "customParams", new LinkedHashMap<>(parameter.getCustomParams()),
                "closeCallBack", cb == null ? null : cb.getActionId());
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returnDataToParent", "data", data);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        getPluginProxy().fireBeforeClosed(e);
        if (e.isCancel()) {
            record("closeCancelled");
            return;
        }
        closed = true;
        record("close");
        CloseCallBack cb = formShowParameter.getCloseCallBack();
        ClosedCallBackEvent closed = cb == null ? null : new ClosedCallBackEvent(this, cb.getActionId(), returnData);
        if (cb != null && cb.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(closed);
        } else if (cb != null && cb.getControlKey() != null && getParentView() != null) {
            Control c = getParentView().getControl(cb.getControlKey());
            try {
                Method m = c == null ? null : c.getClass().getMethod("closedCallBack", ClosedCallBackEvent.class);
                if (m != null) {
                    m.invoke(c, closed);
                }
            } catch (NoSuchMethodException ex) {
                // the control takes no call-back
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex.getCause() != null ? ex.getCause() : ex);
            }
        }
    }

    @Override
    public void sendFormAction(IFormView view) {
        record("sendFormAction", "pageId", view == null ? null : view.getPageId());
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        record("setVisible", "visible", visible, "keys", keys == null ? null : java.util.Arrays.asList(keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        record("setEnable", "enable", enable, "keys", keys == null ? null : java.util.Arrays.asList(keys));
    }

    @Override
    public void updateView() {
        bindControls();
    }

    @Override
    public void updateView(String key) {
        Control c = getControl(key);
        if (c != null) {
            bind(c);
        }
    }

    @Override
    public void updateView(String key, int rowIndex) {
        Control c = getControl(key);
        if (c instanceof FieldEdit && model != null && ((FieldEdit) c).getEntryKey() != null) {
            c.bindData(new BindingContext(model.getEntryRowEntity(((FieldEdit) c).getEntryKey(), rowIndex),
                    rowIndex));
        } else if (c != null) {
            bind(c);
        }
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        record("updateControlMetadata", "key", key, "metadata", metadata);
    }

    @Override
    public void download(String url) {
        record("download", "url", url);
    }

    @Override
    public void openUrl(String url) {
        record("openUrl", "url", url);
    }

    // ---------------------------------------------------------------- controls

    /**
     * A new control for the key: as the form definition's "controls" declare it (a class name,
     * or {"type": class name, property: value ...}), else the edit control of the field (or the
     * grid of the entry) with that key; null when the form has none.
     */
    protected Control createControl(String key) {
        JSONObject def = FormMetadataCache.getFormDefinition(getEntityId());
        Object declared = def == null || def.getJSONObject("controls") == null ? null
                : def.getJSONObject("controls").get(key);
        Control c = null;
        if (declared != null) {
            JSONObject props = declared instanceof JSONObject ? (JSONObject) declared : new JSONObject();
            String type = declared instanceof JSONObject ? props.getString("type") : declared.toString();
            c = (Control) newInstance(type);
            for (Map.Entry<String, Object> p : props.entrySet()) {
                if (!"type".equals(p.getKey())) {
                    try {
                        BeanUtils.setProperty(c, p.getKey(), p.getValue());
                    } catch (ReflectiveOperationException ex) {
                        throw new IllegalArgumentException("control " + key + ": cannot set " + p.getKey(), ex);
                    }
                }
            }
        } else if (model != null) {
            IDataEntityProperty prop = model.getProperty(key);
            c = prop == null ? null : fieldControl(prop);
            if (c instanceof FieldEdit && prop.getParent() != null
                    && !prop.getParent().getName().equals(model.getDataEntityType().getName())) {
                ((FieldEdit) c).setEntryKey(prop.getParent().getName());
            }
        }
        if (c != null) {
            c.setKey(key);
            c.setView(this);
        }
        return c;
    }

    /** The edit control of a field by its property type. */
    protected Control fieldControl(IDataEntityProperty prop) {
        if (prop instanceof EntryProp) {
            return new EntryGrid();
        }
        String simpleName = prop.getClass().getSimpleName();
        if ("AttachmentProp".equals(simpleName) || "PictureProp".equals(simpleName)) {
            return (Control) newInstance(simpleName.replace("Prop", "Edit"));
        }
        if (prop instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (prop instanceof BasedataProp) {
            return "bos_org".equals(((BasedataProp) prop).getBaseEntityId()) ? new OrgEdit() : new BasedataEdit();
        }
        if (prop instanceof ComboProp) {
            return new ComboEdit();
        }
        return new FieldEdit();
    }

    private static Object newInstance(String type) {
        List<String> names = new ArrayList<>();
        if (type.contains(".")) {
            names.add(type);
        } else {
            for (String p : CONTROL_PACKAGES) {
                names.add(p + type);
            }
        }
        for (String name : names) {
            try {
                return Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException e) {
                // next package
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("cannot create control " + name, e);
            }
        }
        throw new IllegalArgumentException("no control class " + type);
    }

    @Override
    public String toString() {
        return "page " + pageId + " (" + getEntityId() + ")";
    }
}
